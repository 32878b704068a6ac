/*
 * RecyclerView adapter that shows one colour swatch per string in the given list. Each string
 * picks a drawable resource by name at bind time, and the same string is stored as the image
 * view's tag. Rows are inflated from list_colors_view with the inflater created in the
 * constructor.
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

public class ColorsAdapter extends RecyclerView.Adapter<ColorsAdapter.ColorsViewHolder> {


    private List<String> colors = new ArrayList<String>();
    private Context ctx;
    private LayoutInflater inflater;

    public static class ColorsViewHolder extends RecyclerView.ViewHolder {
        ImageView color;

        public ColorsViewHolder(View itemView) {
            super(itemView);
            color = (ImageView) itemView.findViewById(R.id.color);

        }
    }

    public ColorsAdapter(List<String> colors,Context ctx) {
        this.ctx = ctx;
        // Keeps the caller's list itself, so later changes to that list show up after a notify
        // call.
        this.colors = colors;
        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public ColorsViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
        View view = inflater.inflate(R.layout.list_colors_view, parent, false);
        ColorsViewHolder vh = new ColorsViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(ColorsViewHolder holder, int position) {
        Context context = holder.color.getContext();
        // Builds the drawable name from the colour string, so "red" resolves to
        // item_click_selector_color_red in this app's package; the lookup happens on every bind.
        int id = context.getResources().getIdentifier("item_click_selector_color_"+colors.get(position), "drawable", context.getPackageName());
        holder.color.setImageResource(id);
        // The tag keeps the raw colour string, so code that reads the view's tag gets the colour
        // name rather than the resource id.
        holder.color.setTag(colors.get(position));
    }

    @Override
    public long getItemId(int id) {
        // The item id is simply the adapter position.
        return id;
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }



}
