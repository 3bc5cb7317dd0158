/*
 * Chooses a flip axis from the gesture and commits it. On a press the start point is kept. On
 * release the displacement picks the axis. flip then reloads the local geometry from the master,
 * toggles that flip bit, and saves the result as a new preset.
 */
package com.selrato.tenmate.fusionpictures.editor.process;

import android.content.Context;
import android.view.MotionEvent;

import com.selrato.tenmate.R;
import com.selrato.tenmate.fusionpictures.editor.imageshow.GeometryMetadata;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;

/**
 * Mirrors the material: a vertical swipe flips it upside down, any other swipe or a tap flips it
 * left to right. Each flip is a history entry.
 */
public class ImageProcessFlip extends ImageProcessGeometry {
    private static final float SWIPE_SLOP = 20;
    private float mDownX, mDownY;

    public ImageProcessFlip(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.mirror);
    }

    @Override
    public boolean onTouch(MaterialView view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mMode = MODES.DOWN;
                break;
            case MotionEvent.ACTION_MOVE:
                mMode = MODES.MOVE;
                break;
            case MotionEvent.ACTION_UP:
                mMode = MODES.UP;
                float dx = Math.abs(event.getX() - mDownX);
                float dy = Math.abs(event.getY() - mDownY);
                // Vertical only when the vertical travel beats the horizontal and exceeds the
                // slop. For example, dx 5 and dy 30 flips vertically, while dy 15 and dx 3 stays
                // under 20 and flips horizontally, as a tap does.
                boolean vertical = dy > dx && dy > SWIPE_SLOP;
                flip(vertical ? GeometryMetadata.FLIP_VERTICAL : GeometryMetadata.FLIP_HORIZONTAL);
                break;
            default:
                mMode = MODES.NONE;
                break;
        }
        return true;
    }

    public void flip(int direction) {
        // Syncing first makes the toggle start from the master's current geometry and not a stale
        // local copy.
        syncLocalToMasterGeometry();
        // XOR toggles only the given bit, so a second flip on the same axis undoes the first and
        // the other axis is left alone.
        mLocalGeometry.setFlip(mLocalGeometry.getFlip() ^ direction);
        saveGeometry();
    }
}
