/*
 * Stand-in for cocos2d-x's Java part (org.cocos2dx.lib.Cocos2dxGLSurfaceView): the surface the
 * engine draws on. Nothing is rendered here, so no renderer is set.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    /**
     * Empty, unlike cocos2d-x, whose view also resumes GLSurfaceView's render thread and the
     * engine.
     */
    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }
}
