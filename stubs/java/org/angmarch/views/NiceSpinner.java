// Stand-in for org.angmarch's NiceSpinner (not served): a TextView that shows the selected item and, when
// tapped, lists the items in Android's ListPopupWindow; picking one selects it and tells the listener.
package org.angmarch.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.List;

public class NiceSpinner extends TextView {
    private ListAdapter adapter;
    private int selectedIndex;
    private AdapterView.OnItemSelectedListener onItemSelectedListener;
    private final ListPopupWindow popup;

    public NiceSpinner(Context context) {
        this(context, null);
    }

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        popup = new ListPopupWindow(context);
        popup.setAnchorView(this);
        popup.setModal(true);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelectedIndex(position);
                popup.dismiss();
                if (onItemSelectedListener != null) {
                    onItemSelectedListener.onItemSelected(parent, view, position, id);
                }
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null && adapter.getCount() > 0) {
                    popup.show();
                    // The list takes the spinner's id, as in the library, so a listener of several
                    // spinners tells them apart by the parent's id.
                    popup.getListView().setId(getId());
                }
            }
        });
    }

    public <T> void attachDataSource(List<T> items) {
        setAdapter(new ArrayAdapter<T>(getContext(), android.R.layout.simple_list_item_1, items));
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        popup.setAdapter(adapter);
        setSelectedIndex(0);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        if (adapter != null && index >= 0 && index < adapter.getCount()) {
            setText(String.valueOf(adapter.getItem(index)));
        }
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }
}
