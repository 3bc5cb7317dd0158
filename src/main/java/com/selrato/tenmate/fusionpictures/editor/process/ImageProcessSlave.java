/*
 * Lets an ImageShowProcess view share editing state with another view: it keeps a master reference
 * and forwards history, preset, cache resets, filtered images and panel lookup to it. setMaster
 * must be called before any forwarding method.
 */
package com.selrato.tenmate.fusionpictures.editor.process;

import android.content.Context;
import android.graphics.Bitmap;

import com.selrato.tenmate.fusionpictures.editor.History;
import com.selrato.tenmate.fusionpictures.editor.ImageShowInterface;
import com.selrato.tenmate.fusionpictures.editor.ImageShowMasterInterface;
import com.selrato.tenmate.fusionpictures.editor.ImageSlaveInterface;
import com.selrato.tenmate.fusionpictures.editor.PanelController;
import com.selrato.tenmate.fusionpictures.editor.presets.ImagePreset;

/**
 * 編集用クラス
 */
public class ImageProcessSlave extends ImageShowProcess implements ImageSlaveInterface {

    /**
     * Null until setMaster is called; every forwarding method below dereferences it, so calling
     * one earlier throws NullPointerException.
     */
    private ImageShowMasterInterface master = null;

    public ImageProcessSlave(Context context) {
        super(context);
    }

    @Override
    public ImageShowMasterInterface getMaster() {
        return master;
    }
    @Override
    public void setMaster(ImageShowMasterInterface master) {
        this.master = master;
    }

    /**
     * 加工状態を保持するインスタンスへの参照
     */
    @Override
    public History.HistoryAdapter getHistory() {
        return master.getHistory();
    }

    @Override
    public void resetImageCaches(ImageShowInterface source) {
        master.resetImageCaches(source);
    }

    @Override
    public ImagePreset getImagePreset() {
        return master.getImagePreset();
    }

    @Override
    public void setImagePreset(ImagePreset preset, boolean addToHistory) {
        // addToHistory is passed through unchanged, so whether the change is recorded is decided
        // by the master.
        master.setImagePreset(preset, addToHistory);

    }

    @Override
    public void requestFilteredImages() {
        master.requestFilteredImages();
    }

    @Override
    public Bitmap getFilteredImage() {
        return master.getFilteredImage();
    }

    /*
     * パネルの参照保持
     */
    @Override
    public void setPanelController(PanelController panelController) {
        // The panel is stored on the master, not here, so getPanelController returns whatever the
        // master holds.
        master.setPanelController(panelController);
    }

    @Override
    public PanelController getPanelController() {
        return master.getPanelController();
    }
}
