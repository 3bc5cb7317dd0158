/*
 * A button that shows the current color and opens a popup menu of recently used colors plus an
 * eraser entry; mButton and mPopupMenu come from UtilityMenu. Clicking opens the popup when it
 * holds more than two items, and otherwise goes straight to the color selector dialog. A color
 * picked in the dialog becomes the current color and is added to the menu. Its new menu item is
 * then forwarded to the listener set by setOnMenuItemClickListener.
 */
package com.selrato.tenmate.fusionpictures.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.PopupMenu;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.selrato.common.util.LogUtil;
import com.selrato.common.view.color.ColorSelectorDialog;
import com.selrato.tenmate.R;
import com.selrato.tenmate.fusionpictures.ui.FixedLengthQueueBuffer;
import com.selrato.tenmate.fusionpictures.ui.UtilityMenu;

import javax.annotation.Nullable;

public class ColorPickerButton extends UtilityMenu {
    private Context context;
    private Integer color = Color.RED;
    /**
     * recentColors and itemIds are always pushed together, so index i of itemIds holds the menu id
     * for the color at index i of recentColors; both are built with capacity 7.
     */
    private FixedLengthQueueBuffer<Integer> recentColors =
            new FixedLengthQueueBuffer<Integer>(7);
    private FixedLengthQueueBuffer<Integer> itemIds =
            new FixedLengthQueueBuffer<Integer>(7);

    /**
     * Static, so ids are unique across all instances; starting at 1 keeps them apart from the
     * eraser's id 0.
     */
    private static int nextItemId = 1;
    private PopupMenu.OnMenuItemClickListener listener;

    public ColorPickerButton(View v, int splitterId) {
        super(v, splitterId, R.menu.color_picker_button);
        context = v.getContext();

        if (mButton != null) {
            mButton.setText(R.string.color);
        }
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null item stands for select_color and opens the dialog directly.
                if (ColorPickerButton.this.mPopupMenu.getMenu().size() > 2)
                    ColorPickerButton.this.openMenu();
                else
                    ColorPickerButton.this.onMenuItemClick(null);
            }
        });
        if (mPopupMenu.getMenu() != null) {
            // Color 0 with the eraser flag adds the Eraser entry, which is never pushed into
            // either buffer.
            addColorToMenu(0, true); //透明
            addColorToMenu(0xff000000, false); //black
            addColorToMenu(0xffffffff, false);
            addColorToMenu(0xffffff00, false);
            addColorToMenu(0xffff0000, false);
            addColorToMenu(0xff0000ff, false);
            addColorToMenu(0xff00ffff, false);
        }
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        int id = item == null ? R.id.select_color : item.getItemId();
        switch (id) {
            case R.id.select_color:
                new ColorSelectorDialog(
                        context, new ColorSelectorDialog.OnColorChangedListener() {
                    @Override
                    public void colorChanged(int c) {
                        ColorPickerButton.this.setColor(c);
                        // Returns null for a color already in the menu or for 0, and in that case
                        // the listener is not told.
                        MenuItem added = addColorToMenu(c, false);
                        if (listener != null && added != null) {
                            listener.onMenuItemClick(added);
                        }
                    }
                }, color).show();
                break;
            default: { //select color list
                // The eraser's id 0 is never pushed to itemIds, so it falls through to the id == 0
                // branch.
                int i = itemIds.indexOf(item.getItemId());
                if (i >= 0 && i < recentColors.size()) {
                    setColor(recentColors.get(i)); //XXX validation
                } else if (item.getItemId() == 0) {
                    setColor(0);
                } else {
                    LogUtil.e("ColorPickerButton", "can't find id: " + item.getItemId() + ", pos:" + i);
                }
            }
        }
        // Returns the listener's result when both the listener and the item exist; the null-item
        // path and the no-listener case return true.
        return listener != null && item != null ? listener.onMenuItemClick(item) : true;
    }

    public void setColor(int color) {
        this.color = color;
        mButton.setBackgroundColor(color);
        mButton.invalidate();
    }

    @Nullable
    private MenuItem addColorToMenu(Integer c, boolean eraser) {
        if (c != null && !recentColors.contains(c)) {
            Menu menu = mPopupMenu.getMenu();
            MenuItem mi = null;
            SpannableStringBuilder sb = new SpannableStringBuilder();
            // Color 0 yields a menu item only when eraser is true; otherwise mi stays null and
            // null is returned.
            if (c == 0) {
                sb.append("Eraser");
                if (eraser) mi = menu.add(0, 0, 2, sb);
            } else {
                // The run of blanks under a background span shows as a swatch of the color.
                sb.append("               ");
                BackgroundColorSpan span = new BackgroundColorSpan(c);
                sb.setSpan(span, 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Colored items use order 0 and the eraser uses order 2, which places the eraser
                // after them.
                mi = menu.add(0, nextItemId++, 0, sb);
            }
            if (mi != null) {
                if (mi.getItemId() != 0) {
                    Integer id = itemIds.push(mi.getItemId());
                    // A non-null id returned by push is taken as an evicted entry, and its menu
                    // item is removed so the menu stays at the buffer's length.
                    if (id != null) {
                        menu.removeItem(id); // if already entered buffer-size
                    }
                    recentColors.push(c);
                }
            }
            return mi;
        }
        return null;
    }

    public int getColor() {
        return color;
    }

    public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener l) {
        listener = l;
    }
}
