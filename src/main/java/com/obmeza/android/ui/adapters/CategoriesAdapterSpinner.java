package com.obmeza.android.ui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obmeza.android.models.Category2;

import java.util.List;

/**
 * Spinner adapter of the category picker in the new product form. Each row shows the category
 * name. The caller puts a hint item ("pick a category") at position 0, so that row is drawn in
 * the hint colour, like the empty hint of a text field.
 */
public class CategoriesAdapterSpinner extends BaseAdapter {

    private static final int HINT_POSITION = 0;

    private final List<Category2> categories;
    private final LayoutInflater inflater;

    public CategoriesAdapterSpinner(Context context, List<Category2> categories) {
        this.categories = categories;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Category2 getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return categories.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View bindView(int position, View convertView, ViewGroup parent, int layoutResId) {
        TextView textView;
        if (convertView == null) {
            textView = (TextView) inflater.inflate(layoutResId, parent, false);
            // The colours the row was inflated with, to restore them when a hint row is reused
            // for a category.
            textView.setTag(textView.getTextColors());
        } else {
            textView = (TextView) convertView;
        }

        textView.setText(getItem(position).getName());
        if (position == HINT_POSITION) {
            textView.setTextColor(textView.getHintTextColors());
        } else {
            textView.setTextColor((ColorStateList) textView.getTag());
        }
        return textView;
    }
}
