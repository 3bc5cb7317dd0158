package com.selrato.tenmate.fusionpictures.editor.filters;

import android.content.Context;

/**
 * Base of filters that may use RenderScript; holds the context that RenderScript needs. The
 * filters of this editor all run in Java, so it only keeps the context.
 */
public class ImageFilterRS extends ImageFilter {
    private static Context sRenderScriptContext;

    public static void setRenderScriptContext(Context context) {
        sRenderScriptContext = (context == null) ? null : context.getApplicationContext();
    }

    protected static Context getRenderScriptContext() {
        return sRenderScriptContext;
    }
}
