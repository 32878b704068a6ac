/*
 * Untitled dialog for choosing product options: a NiceSpinner of clothing categories and a
 * six-column grid of named colors. Tapping a color makes it the only selected one and copies its
 * tag into the static ProductNewActivity.colorSelectedFromAdapter. Tapping the already selected
 * color clears every selection. onCreate sizes the window and then calls setupContent with the
 * views it finds in the layout.
 */
package com.obmeza.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;

import com.obmeza.android.R;
import com.obmeza.android.ui.activities.posting.ProductNewActivity;
import com.obmeza.android.ui.adapters.ColorsAdapter;
import com.obmeza.android.ui.widgets.RecyclerViewWithEmpty;
import com.obmeza.android.utils.ItemClickSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.angmarch.views.NiceSpinner;

public class DialogFashion extends Dialog {

    // TODO: PUT SPINNER WITH INCLUDE SOLE
    // TODO: PUT TYPE SIZE SPINNER ALPHA

    RecyclerViewWithEmpty recycler;
    /**
     * Span count of the color grid, so the twelve colors fill two rows of six.
     */
    private int columnCount = 6;

    public DialogFashion(Context context) {
        super(context);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_fashion);

        // The width is the screen width less 26 pixels and the height is the full screen height,
        // both in raw pixels.
        int width = (int) (getContext().getResources().getDisplayMetrics().widthPixels - 26);
        getWindow().getAttributes().width = width;
        getWindow().getAttributes().height = (int) (getContext().getResources().getDisplayMetrics().heightPixels);

        setupContent((NiceSpinner)findViewById(R.id.spinner_category_type),
                (RecyclerViewWithEmpty)findViewById(R.id.list_colors_view),
                this);
    }

    public void setupContent(NiceSpinner sp,final RecyclerViewWithEmpty rec,DialogFashion dialog){
        List<String> list = new ArrayList<>();
        list.add("Tenis");
        list.add("Sapato");

        ArrayAdapter<String> itemsAdapter =
                new ArrayAdapter<>(sp.getContext(), android.R.layout.simple_list_item_1, list.toArray(new String[list.size()]));
        sp.setAdapter(itemsAdapter);

                // setting up nice spinner
        List<String> dataset = new LinkedList<>(Arrays.asList("Camisas", "Calças", "Casacos", "Camisetas", "Casacos e Jaquetas",
                "Shorts e Bermudas", "Vestidos e Saias", "Outros"));
        sp.attachDataSource(dataset);

        recycler = (RecyclerViewWithEmpty) rec;
        // The second argument, 1, is StaggeredGridLayoutManager.VERTICAL, so the spans are columns
        // and the grid scrolls downward.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(columnCount,1);
        recycler.setLayoutManager(staggeredGridLayoutManager);


        List<String> colors = Arrays.asList("black"
                ,"gray"
                ,"white"
                ,"blue"
                ,"green"
                ,"purple"
                ,"red"
                ,"pink"
                ,"yellow"
                ,"orange"
                ,"brown"
                ,"other");

        ColorsAdapter colorsAdapter = new ColorsAdapter(colors, dialog.getContext());
        recycler.setAdapter(colorsAdapter);

        ItemClickSupport.addTo(recycler).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {

                Log.d("LOGD","Class" + v.getClass().getName());
                View color = v.findViewById(R.id.color);
                // The state is read before uncheckAll clears it, which is what lets a second tap
                // on the same color act as a deselect.
                boolean wasSelected = color.isSelected();
                uncheckAll(recycler);
                if(wasSelected){
                    color.setSelected(false);
                }else {
                    color.setSelected(true);
                    // The adapter must have set a tag on each color view; a null tag makes
                    // toString throw here.
                    ProductNewActivity.colorSelectedFromAdapter = color.getTag().toString();
                }
            }
        });

        Runnable runn = new Runnable(){
            @Override
            public void run() {
                recycler.scrollToPosition(0);
                recycler.smoothScrollToPosition(0);
            }
        };

        // run() is called at once on this thread, not posted to a Handler.
        runn.run();
    }
    /**
     * Only children currently attached to the RecyclerView are visited, so views already recycled
     * out of it keep whatever selected state they had.
     */
    public void uncheckAll(RecyclerViewWithEmpty rec){
        for (int i = 0; i<rec.getChildCount();i++) {
            rec.getChildAt(i).findViewById(R.id.color).setSelected(false);
        }
    }

}
