/*
 * Feeds a list view with one text row per filter, showing the filter's name and its current
 * parameter.
 */
package com.selrato.tenmate.fusionpictures.editor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilter;

/**
 * Lists the filters of the current preset with their parameter values.
 */
public class ImageStateAdapter extends ArrayAdapter<ImageFilter> {

    public ImageStateAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter's base view already holds the item's toString text; the lines below
        // overwrite it.
        View view = super.getView(position, convertView, parent);
        ImageFilter filter = getItem(position);
        // A null item or a view other than a TextView keeps the base text instead of throwing; a
        // shown row reads, for example, "Contrast 50".
        if (filter != null && view instanceof TextView) {
            ((TextView) view).setText(filter.getName() + " " + filter.getParameter());
        }
        return view;
    }
}
