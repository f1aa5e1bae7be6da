package com.meldelix.wordtilt.managers;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches loaded Typefaces by file name, so each asset font is created at most once per
 * FontManager.
 */
public class FontManager {

    private Map<String, Typeface> mCache = new HashMap<String, Typeface>();

    private Context mContext;

    public FontManager(Context context) {
        mContext = context;
    }

    /**
     * Get a typeface by filename
     * 
     * @param fontName
     *            The name of the typeface, in assets/res/fonts. It should include
     *            the ".ttf" extension
     * 
     * @return The font, cached after it is first loaded.
     */
    public Typeface getFont(String fontName) {
        Typeface face = mCache.get(fontName);
        if (face == null) {
            face = Typeface.createFromAsset(mContext.getAssets(), "res/fonts/" + fontName);
            // Only successful loads are cached, so a name that failed to load is tried again on
            // the next call.
            if (face != null) {
                mCache.put(fontName, face);
            }
        }
        return face;
    }

}
