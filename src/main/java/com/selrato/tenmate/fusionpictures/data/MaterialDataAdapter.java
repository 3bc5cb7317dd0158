/*
 * Adapts the material components of a Materials view to a list whose rows run in reverse order, so
 * the last component appears in the first row. Each row shows the item's bitmap, a switch bound to
 * the item's visibility, and click handlers that ask Materials to select the item. Selected
 * positions are kept in component order, not row order, and getView, insert, toggleSelect and
 * getSelectedItems all read or shift them. Only clearSelected and destroy notify observers
 * themselves.
 */
package com.selrato.tenmate.fusionpictures.data;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.nineoldandroids.view.ViewHelper;
import com.selrato.common.data.MyArrayList;
import com.selrato.glview.gl.GLView;
import com.selrato.tenmate.R;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;
import com.selrato.tenmate.fusionpictures.ui.Materials;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.TreeSet;

public class MaterialDataAdapter extends ArrayAdapter<GLView> {

    /**
     * Held weakly so the adapter does not keep the Materials view alive; once it is collected, row
     * clicks do nothing.
     */
    final WeakReference<Materials> materialsRef;

    public MaterialDataAdapter(Materials materials) {
        super(materials.getContext(), R.layout.material_navigation_item, materials.getComponents());
        materialsRef = new WeakReference<Materials>(materials);
    }

    /**
     * Notifies a change and then an invalidation, so observers redraw and also treat the data as
     * no longer valid.
     */
    public void destroy() {
        selectedPositions.clear();
        notifyDataSetChanged();
        notifyDataSetInvalidated();
    }

    /**
     * A negative index appends to the end instead of inserting. Selected positions at or after the
     * index move on by one with their items.
     */
    public void insert(GLView object, int index) {
        if(index < 0) {
            add(object);
        } else {
            super.insert(object, index);
            // Example: with {1, 3} selected, inserting at 2 gives {1, 4}, so each mark stays on
            // the same item.
            Set<Integer> shifted = new TreeSet<Integer>();
            for(Integer i : selectedPositions) {
                shifted.add(i >= index ? i + 1 : i);
            }
            selectedPositions = shifted;
        }
    }

    public void setLongClickListener(View.OnLongClickListener listener) {
        longClickListener = listener;
    }
    View.OnLongClickListener longClickListener;
    public View newView() {
        return ((LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.material_navigation_item, null);
    }

    /**
     * Converts a component index to its row: with 5 items, index 0 shows in row 4. An item that is
     * not found gets -1 from getPosition and so maps to getCount().
     */
    public int getOrderedPosition(GLView item) {
        return getCount() - getPosition(item) - 1;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows run backwards: with 5 items, row 0 becomes component index 4. From here on,
        // position is a component index, matching selectedPositions.
        position = getCount() - position - 1;
        if(getCount() <=position) {
            return super.getView(position, convertView, parent);
        } else {
            if(convertView == null) {
                convertView = newView();
            } else {
                // A recycled view that is still shifted by a translation is not reused; a fresh
                // one is inflated so the row is not drawn out of place.
                if(ViewHelper.getTranslationX(convertView)!=0 || ViewHelper.getTranslationY(convertView)!=0) {
                    convertView = newView();
                }
            }
            final View itemView = convertView;
            final int orderedPos = position;
            final GLView item = getItem(orderedPos);
            if(item != null) {
                convertView.setSelected(isSelected(position));
                convertView.setTag(item);
                final ImageView imageView = (ImageView) convertView.findViewById(R.id.materialImage);
                // The listener captures this component index and item, so it keeps acting on them
                // until getView rebinds the view.
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        Materials materials = materialsRef.get();
                        if (materials != null) {
                            materials.setPressedAndSelectMaterial(orderedPos);
                            item.invalidate();
                            itemView.setSelected(true);
                        }
                    }
                };
                convertView.setOnClickListener(clickListener);
                // Each component must be a MaterialView for this cast to succeed.
                imageView.setImageBitmap(((MaterialView) item).getBitmap());
                imageView.setOnLongClickListener(longClickListener);
                imageView.setOnClickListener(clickListener);
                CompoundButton onoff = (CompoundButton)convertView.findViewById(R.id.onoff);
                // The new listener is set before setChecked. CompoundButton calls its listener
                // when the state changes, so the reverse order would let a recycled view's old
                // listener change the visibility of the item that view showed before.
                onoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public final void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        item.setVisibility(isChecked ? GLView.VISIBLE : GLView.INVISIBLE);
                        item.invalidate();
                    }
                });
                onoff.setChecked(item.isVisible());

            }
            return convertView;
        }

    }

    Set<Integer> selectedPositions = new TreeSet<Integer>();

    /**
     * Returns the new state. It is true if the position is now selected, and false if it was
     * deselected or lies outside 0..getCount()-1. Positions are component indexes, and rows are
     * not redrawn here.
     */
    public boolean toggleSelect(int position) {
        if(position < 0 || position >= getCount()) {
            return false;
        } else {
            if(selectedPositions.contains(position)) {
                selectedPositions.remove(position);
                return false;
            } else {
                selectedPositions.add(position);
                return true;
            }
        }
    }

    public boolean isSelected(int position) {
        return selectedPositions.contains(position);
    }

    public void clearSelected() {
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Items come out in ascending component order because selectedPositions is a TreeSet.
     */
    public MyArrayList<GLView> getSelectedItems() {
        MyArrayList<GLView> list = new MyArrayList<GLView>();
        for(Integer i : selectedPositions) {
            list.add(getItem(i));
        }
        return list;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if(observer != null)
            super.unregisterDataSetObserver(observer);
    }
}
