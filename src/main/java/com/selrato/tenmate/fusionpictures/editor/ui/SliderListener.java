package com.selrato.tenmate.fusionpictures.editor.ui;

/**
 * Receives the value and the touches of a slider.
 */
public interface SliderListener {
    public void onNewValue(int value);

    public void onTouchDown(float x, float y);

    public void onTouchUp();
}
