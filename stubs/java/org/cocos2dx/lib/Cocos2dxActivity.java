/*
 * Stand-in for cocos2d-x's Java part (org.cocos2dx.lib.Cocos2dxActivity). The engine itself is the
 * native stand-in in stubs/native; this activity only builds the frame and the GL view the game
 * screen extends, and tells Cocos2dxHelper which activity runs the engine.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    protected FrameLayout mFrameLayout;
    private Cocos2dxGLSurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onLoadNativeLibraries();
        Cocos2dxHelper.init(this);

        mFrameLayout = new FrameLayout(this);
        mFrameLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // cocos2d-x also gives this view its renderer and a text-input field; here the view draws
        // nothing.
        mGLSurfaceView = onCreateView();
        mFrameLayout.addView(mGLSurfaceView);
        setContentView(mFrameLayout);
    }

    /** Loads the engine library; subclasses that load it themselves override this. */
    protected void onLoadNativeLibraries() {
        System.loadLibrary("cocos2dcpp");
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGLSurfaceView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGLSurfaceView.onPause();
    }

    @Override
    protected void onDestroy() {
        Cocos2dxHelper.clear(this);
        super.onDestroy();
    }
}
