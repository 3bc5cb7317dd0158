/*
 * Tracks a single crop/edit mode and which MaterialView is being edited, asking an optional
 * EditListener to approve each mode change. select enters the mode on demand, moves the item to
 * the end of the edited list and may leave the mode when the listener says so. leaveCropMode
 * resets the selection, reverse flag and list.
 */
package com.selrato.tenmate.fusionpictures.ui;

import com.selrato.tenmate.app.AbstractGalleryActivity;

import java.util.ArrayList;

public class EditModeManager {
    public static final int ENTER_EDIT_MODE = 1;
    public static final int LEAVE_EDIT_MODE = 2;
    private MaterialView editing;
    private EditListener listener;

    /**
     * Materials in selection order, with the most recently selected last; setMaterials replaces it
     * with the caller's list.
     */
    private ArrayList<MaterialView> edited = new ArrayList<>();
    private boolean autoLeave = true;
    /**
     * Stays -1 until setMaterials sets it; delete decrements it for each removed item.
     */
    private int editedCount = -1;
    private boolean cropModeActive;
    private boolean reversed;

    public EditModeManager(final AbstractGalleryActivity activity) {
    }

    public void setAutoLeaveEditMode(final boolean autoLeave) {
        this.autoLeave = autoLeave;
    }

    public void setEditListener(final EditListener listener) {
        this.listener = listener;
    }

    /**
     * クロップモードかどうか
     *
     * @return cropMode true:クロップモード
     */
    public boolean inCropMode() {
        return cropModeActive;
    }

    /**
     * エディットモードを開始する
     */
    public boolean enterCropMode() {
        // The flag is set before the listener runs, so the listener sees the mode as active; a
        // refusal turns it back off. With no listener, the change is always accepted.
        boolean change = false;
        if (!cropModeActive) {
            cropModeActive = true;
            if (listener != null) {
                change = listener.onEditModeChange(ENTER_EDIT_MODE);
            } else {
                change = true;
            }
            if (change) {
                cropModeActive = true;
            } else {
                cropModeActive = false;
            }
        }
        return change;
    }

    /**
     * エディットモードを終了する
     */
    public boolean leaveCropMode() {
        boolean change = false;
        if (cropModeActive) {
            // A refused leave restores the active flag and keeps the current selection.
            cropModeActive = false;
            if (listener != null) {
                change = listener.onEditModeChange(LEAVE_EDIT_MODE);
            } else {
                change = true;
            }
            if (change) {
                reversed = false;
                editing = null;
                if (edited != null) {
                    edited.clear();
                }
            } else {
                cropModeActive = true;
            }
        }
        return change;
    }

    /**
     * 選択状態を取得する
     */
    public boolean isItemSelected(final MaterialView item) {
        // XOR: normally only the editing item counts as selected; with reversed set, every other
        // item does.
        return (reversed) ^ (editing == item);
    }

    public void select(final MaterialView item) {
        boolean sameItem = editing == item;
        if (!sameItem) {
            // a refused enter leaves the item unselected
            if (!cropModeActive && !enterCropMode()) {
                return;
            }
            editing = item;
            // Removing before adding moves the item to the end without duplicating it.
            edited.remove(editing);
            edited.add(editing);
            editing.invalidate();
        }
        if (listener != null) {
            // When auto-leave is on and the listener returns true, the mode ends right after the
            // selection.
            if (autoLeave && listener.onEditChange(item, sameItem)) {
                leaveCropMode();
            }
        }
    }

    public void delete(final MaterialView item) {
        // The counter drops only when the item was actually in the list.
        if (edited.remove(item)) {
            editedCount--;
        }
    }

    public ArrayList<MaterialView> getEdited() {
        return this.edited;
    }

    public void addMaterial(final MaterialView material) {
        edited.add(material);
    }

    public void setMaterials(final ArrayList<MaterialView> list) {
        edited = list;
        editedCount = edited.size();
    }

    public interface EditListener {
        boolean onEditModeChange(int modeChanged);

        boolean onEditChange(MaterialView item, boolean alreadySelected);
    }
}
