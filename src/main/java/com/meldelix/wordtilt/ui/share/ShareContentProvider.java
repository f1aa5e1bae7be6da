/*
 * Lets other apps read files from the APK's assets. The requested asset is copied into the cache
 * directory under the same relative path, and a read-only descriptor is returned on that copy.
 * getType guesses the MIME type from the URI's extension. query, insert, delete and update do
 * nothing, so only openFile and getType have any effect.
 */
package com.meldelix.wordtilt.ui.share;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves the game's assets for reading, so share targets can open
 * content://com.meldelix.wordsontour/<asset path>.
 */
public class ShareContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Nothing is set up here; each openFile works from the context alone.
        return true;
    }

    /**
     * The asset is copied to the cache, since compressed assets have no file descriptor of their own.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Drops the leading slash, so "/img/a.png" becomes the asset path "img/a.png"; the same
        // relative path is then used under the cache directory.
        String path = uri.getPath().substring(1);
        File file = new File(getContext().getCacheDir(), path);
        InputStream in = null;
        OutputStream out = null;
        try {
            // Creates any subfolders of the path. The copy is rewritten on every open, replacing
            // an earlier one.
            file.getParentFile().mkdirs();
            in = getContext().getAssets().open(path);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            // Copies 8 KB at a time until read returns -1 at the end of the asset.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // A missing asset or a failed copy both surface as FileNotFoundException, the only
            // checked exception openFile declares.
            throw new FileNotFoundException(uri.toString());
        } finally {
            // Both streams are closed before the copy is opened below, and close failures are
            // ignored because the copy has already been written.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        // The mode argument is never read; the copy is always opened read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // The result is null when the extension is unknown.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
