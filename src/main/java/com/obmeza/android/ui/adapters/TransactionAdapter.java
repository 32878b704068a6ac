/*
 * Shows a list of color names as images in a RecyclerView, one list_transactions row per name.
 * Each bind turns the name into a drawable resource name, resolves it at runtime and tags the
 * ImageView with the name.
 */
package com.obmeza.android.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obmeza.android.R;

import java.util.ArrayList;
import java.util.List;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.ColorsViewHolder> {


    private Context ctx;
    private LayoutInflater inflater;
    private List<String> colors = new ArrayList<String>();

    public TransactionAdapter(List<String> colors,Context ctx) {

        this.ctx = ctx;
        this.colors = colors;
        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public ColorsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.list_transactions, parent, false);
        ColorsViewHolder vh = new ColorsViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(ColorsViewHolder holder, int position) {
        Context context =holder.color.getContext();
        // For the name "red" this looks up drawable item_click_selector_color_red in the app
        // package. getIdentifier returns 0 when no drawable has that name.
        int id =context.getResources().getIdentifier("item_click_selector_color_"+colors.get(position), "drawable", context.getPackageName());
        holder.color.setImageResource(id);
        // The tag keeps the color name on the view, so it can be read back from the view itself.
        holder.color.setTag(colors.get(position));
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id identifies a slot rather than a color and changes if the
        // list is reordered.
        return position;
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    public static class ColorsViewHolder extends RecyclerView.ViewHolder {

        ImageView color;
        public ColorsViewHolder(View itemView) {
            super(itemView);

            color=(ImageView) itemView.findViewById(R.id.text);
        }
    }
}
