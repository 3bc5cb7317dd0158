/*
 * A node in a view tree drawn by a GLRoot. Attaching and detaching pass the root down the whole
 * subtree. requestLayout bubbles up to the root, and invalidate asks the root for a frame. The
 * child list is changed and read under its own lock, while rendering and touch hit-testing go
 * through copies of it. Each child draws translated to its bounds' top-left. A down is hit-tested
 * from the last child to the first; the child that takes it becomes mMotionTarget and gets the
 * rest of the gesture in its own coordinates.
 */
package com.selrato.glview.gl;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Node of the GL view tree. A view has bounds in its parent's coordinates, renders its background
 * and then its visible children (each translated to its own bounds), and gets touch events in its
 * own coordinates. The tree is drawn by the GLRoot it is attached to.
 */
public class GLView {
    public static final int VISIBLE = 0;
    public static final int INVISIBLE = 1;

    public interface OnClickListener {
        void onClick(GLView view);
    }

    public interface OnTouchListener {
        boolean onTouch(GLView view, MotionEvent event);
    }

    /**
     * Kept in the parent's coordinates; both renderChild and touch hit-testing read it directly.
     */
    protected final Rect mBounds = new Rect();
    private GLRoot mRoot;
    private GLView mParent;
    private final ArrayList<GLView> mComponents = new ArrayList<GLView>();
    /**
     * The child that accepted the current gesture's down; events go to it until an up or cancel,
     * or until it is removed or detached.
     */
    private GLView mMotionTarget;
    private int mVisibility = VISIBLE;
    private boolean mLayoutRequested = true;

    public GLView() {
    }

    public void setVisibility(int visibility) {
        // Setting the same visibility returns early and requests no frame.
        if (visibility == mVisibility) return;
        mVisibility = visibility;
        invalidate();
    }

    public int getVisibility() {
        return mVisibility;
    }

    public boolean isVisible() {
        return mVisibility == VISIBLE;
    }

    public GLRoot getGLRoot() {
        return mRoot;
    }

    public boolean hasRoot() {
        return mRoot != null;
    }

    public boolean hasParent() {
        return mParent != null;
    }

    public GLView getParentComponent() {
        return mParent;
    }

    // Attaches this subtree to the root that draws it.
    public void attachToRoot(GLRoot root) {
        mRoot = root;
        // Recursion gives every view in the subtree the same root.
        for (int i = 0, n = getComponentCount(); i < n; i++) {
            getComponent(i).attachToRoot(root);
        }
    }

    public void detachFromRoot() {
        for (int i = 0, n = getComponentCount(); i < n; i++) {
            getComponent(i).detachFromRoot();
        }
        // Detaching drops any gesture target, so no later event reaches the old subtree.
        mMotionTarget = null;
        mRoot = null;
    }

    public int getComponentCount() {
        synchronized (mComponents) {
            return mComponents.size();
        }
    }

    public GLView getComponent(int index) {
        synchronized (mComponents) {
            return mComponents.get(index);
        }
    }

    /**
     * A copy: callers may change the tree while going through it.
     */
    public List<GLView> getComponents() {
        synchronized (mComponents) {
            return new ArrayList<GLView>(mComponents);
        }
    }

    public void addComponent(GLView component) {
        addComponent(getComponentCount(), component);
    }

    /**
     * A view that already has another parent is moved here. A negative index appends it.
     */
    public void addComponent(int index, GLView component) {
        if (component.mParent != null) {
            // The view is first removed from its old parent, so it is never in two child lists at
            // once.
            component.mParent.removeComponent(component);
        }
        synchronized (mComponents) {
            // A negative index appends; an index above the size throws from ArrayList.
            mComponents.add(index < 0 ? mComponents.size() : index, component);
        }
        component.mParent = this;
        // The child is attached only when this view already has a root.
        if (mRoot != null) {
            component.attachToRoot(mRoot);
        }
        invalidate();
    }

    public boolean removeComponent(GLView component) {
        boolean removed;
        synchronized (mComponents) {
            removed = mComponents.remove(component);
        }
        // releaseComponent runs only when the view was actually in the list.
        if (removed) {
            releaseComponent(component);
        }
        return removed;
    }

    public GLView removeComponent(int index) {
        GLView component;
        synchronized (mComponents) {
            component = mComponents.remove(index);
        }
        releaseComponent(component);
        return component;
    }

    public void removeAllComponents() {
        // Iterates a copy, since each removal changes the list.
        for (GLView component : getComponents()) {
            removeComponent(component);
        }
    }

    private void releaseComponent(GLView component) {
        // When the removed child holds the gesture, a cancel sent through this view's own dispatch
        // goes to it as the target before it is detached.
        if (mMotionTarget == component) {
            long now = SystemClock.uptimeMillis();
            MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            dispatchTouchEvent(cancel);
            cancel.recycle();
            mMotionTarget = null;
        }
        if (component.mRoot != null) {
            component.detachFromRoot();
        }
        component.mParent = null;
        invalidate();
    }

    public int indexOfComponent(GLView component) {
        synchronized (mComponents) {
            return mComponents.indexOf(component);
        }
    }

    public int getIndexOfView(GLView component) {
        return indexOfComponent(component);
    }

    public boolean hasComponent(GLView component) {
        return indexOfComponent(component) >= 0;
    }

    public Rect bounds() {
        return mBounds;
    }

    public int getWidth() {
        return mBounds.width();
    }

    public int getHeight() {
        return mBounds.height();
    }

    /**
     * Sets the bounds in the parent's coordinates and calls onLayout.
     */
    public void layout(int left, int top, int right, int bottom) {
        // The old bounds are compared before they are overwritten, so onLayout learns whether
        // anything moved or resized.
        boolean changed = !mBounds.equals(new Rect(left, top, right, bottom));
        mBounds.set(left, top, right, bottom);
        mLayoutRequested = false;
        // The base onLayout does nothing.
        onLayout(changed, left, top, right, bottom);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    /**
     * Asks the root to lay out the content pane again on the next frame.
     */
    public void requestLayout() {
        // Every view on the way up is flagged; only the top view, which has no parent, asks the
        // root.
        mLayoutRequested = true;
        if (mParent != null) {
            mParent.requestLayout();
        } else if (mRoot != null) {
            mRoot.requestLayoutContentPane();
        }
    }

    public boolean isLayoutRequested() {
        return mLayoutRequested;
    }

    /** Asks the root for a new frame. */
    public void invalidate() {
        GLRoot root = mRoot;
        if (root != null) {
            root.requestRender();
        }
    }

    public void render(GLCanvas canvas) {
        renderBackground(canvas);
        // Iterates a copy, so children added or removed during rendering do not disturb the loop.
        for (GLView component : getComponents()) {
            renderChild(canvas, component);
        }
    }

    protected void renderBackground(GLCanvas canvas) {
    }

    protected void renderChild(GLCanvas canvas, GLView component) {
        if (!component.isVisible()) return;
        // Only the matrix is saved, so an alpha change made while drawing a child is still in
        // effect after restore.
        canvas.save(GLCanvas.SAVE_FLAG_MATRIX);
        try {
            // A child with bounds starting at (20, 30) that draws at (5, 5) lands at (25, 35) in
            // this view's coordinates.
            canvas.translate(component.mBounds.left, component.mBounds.top);
            component.render(canvas);
        } finally {
            canvas.restore();
        }
    }

    /**
     * A down goes to the topmost visible child under it, which then gets the rest of the gesture;
     * otherwise this view's onTouch gets the event. Coordinates are made local to the receiver.
     */
    protected boolean dispatchTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int action = event.getActionMasked();
        if (mMotionTarget != null) {
            // A new down while a target exists first sends that target a cancel, then hit-tests
            // the down afresh.
            if (action == MotionEvent.ACTION_DOWN) {
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                dispatchTouchEvent(cancel, mMotionTarget);
                cancel.recycle();
                mMotionTarget = null;
            } else {
                // Non-down events reach the target wherever they fall, and this returns true
                // whatever the target answers.
                dispatchTouchEvent(event, mMotionTarget);
                if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                    mMotionTarget = null;
                }
                return true;
            }
        }
        if (action == MotionEvent.ACTION_DOWN) {
            List<GLView> components = getComponents();
            // Later children are drawn last, so they sit on top and are hit-tested first.
            for (int i = components.size() - 1; i >= 0; --i) {
                GLView component = components.get(i);
                // The event is in this view's coordinates, which are the children's parent
                // coordinates that mBounds uses.
                if (!component.isVisible() || !component.mBounds.contains(x, y)) continue;
                if (dispatchTouchEvent(event, component)) {
                    mMotionTarget = component;
                    return true;
                }
            }
        }
        // Reached when no child took a down, and for non-down events when no gesture target is
        // set.
        return onTouch(event);
    }

    private static boolean dispatchTouchEvent(MotionEvent event, GLView component) {
        Rect rect = component.mBounds;
        // The shift is undone in finally, so the same event object stays correct for the next
        // sibling and for the caller.
        event.offsetLocation(-rect.left, -rect.top);
        try {
            return component.dispatchTouchEvent(event);
        } finally {
            event.offsetLocation(rect.left, rect.top);
        }
    }

    protected boolean onTouch(MotionEvent event) {
        // The default returns false, so a plain view never takes a down and never becomes a
        // gesture target.
        return false;
    }

    /**
     * Keeps the renderer out while the tree or its data change; calls nest.
     */
    public void lockRendering() {
        // This is the lock GLRootView takes for every frame; because it is re-entrant, each lock
        // needs one unlock.
        GLRootView.RENDER_LOCK.lock();
    }

    public void unlockRendering() {
        GLRootView.RENDER_LOCK.unlock();
    }
}
