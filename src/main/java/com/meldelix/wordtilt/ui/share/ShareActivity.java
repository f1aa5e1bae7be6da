/*
 * Shows a list of apps that accept an ACTION_SEND image share, with known packages first, then
 * sends the shared text and image to the chosen app and finishes. The textToShare and imagePath
 * extras are read once in onCreate and used by every share path. The Facebook package gets a copy
 * of the asset written to external storage as a file URI, the messaging package gets plain text
 * only, and any other app gets a content URI. shareToFacebook is a separate path that posts the
 * image to "me/photos" through the active session. It first requests publish_actions if that
 * permission is missing; onActivityResult then calls it again once the permission has been
 * granted.
 */
package com.meldelix.wordtilt.ui.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.meldelix.wordsontour.R;
import com.meldelix.wordtilt.WordTiltApplication;
import com.meldelix.wordtilt.jni.Globals;
import com.meldelix.wordtilt.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dialog displayed during Share.
 */
public class ShareActivity extends Activity {
	private static final String TAG = ShareActivity.class.getSimpleName();
	/**
	 * The order of this array sets the order at the top of the list; packages that are not
	 * installed are skipped.
	 */
	private static final String[] PREFERRED_ITEMS = {"com.facebook.katana", "com.twitter.android", "com.instagram.android", "com.google.android.apps.plus", "com.google.android.talk", "com.google.android.apps.messaging","com.facebook.orca","com.whatsapp", "com.android.mms", "com.google.android.gm", "com.android.email"};
	private static final String FB_PACKAGE_NAME = "com.facebook.katana";
	private static final String MESSAGING_PACKAGE_NAME = "com.android.mms";
	private static final String FB_PERMISSION = "publish_actions";

    public static final String KEY_TEXT_TO_SHARE = "textToShare";
    public static final String KEY_IMAGE_PATH = "imagePath";
    
    private String mTextToShare;
    private String mImagePath;
    private ShareAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = this.getIntent().getExtras();
		mTextToShare = extras.getString(KEY_TEXT_TO_SHARE);
		// imagePath is used both as an asset path for AssetManager.open and as the path of the
		// content URI, so it must be valid as both.
		mImagePath = extras.getString(KEY_IMAGE_PATH);
		
        setContentView(R.layout.share_activity);
		
        // set fonts
        TextView title = (TextView) findViewById(R.id.title);
        title.setTypeface(WordTiltApplication.getInstance().getFontManager().getFont("MuseoSansRounded-900.ttf"));
        
        
        List<ResolveInfo> items = getListOfShareItems();
		
        ListView listview = (ListView) findViewById(R.id.list);
        // The adapter is kept in a field so the click listener can map a list position back to its
        // ResolveInfo.
        listview.setAdapter(mAdapter = new ShareAdapter(this, items.toArray()));
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long arg3) {
				ResolveInfo ri = (ResolveInfo)mAdapter.getItem(position);
				
				String appName = ri.activityInfo.applicationInfo.loadLabel(getPackageManager()).toString();
        		Globals.Track.logShareClick(appName);

                shareUsingNativeIntent(ri);

                // The activity finishes after each tap, including when the Facebook copy fails and
                // only a toast is shown.
                finish();
			}
		});
	}

    private List<ResolveInfo> getListOfShareItems() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("image/*");
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activity = pm.queryIntentActivities(sharingIntent, 0);

        List<ResolveInfo> shareList = new ArrayList<ResolveInfo>();
        
        // Keyed by package name, so a package that exposes several share activities keeps only the
        // last one returned by the query.
        Map<String, ResolveInfo> sharePackageMap = new HashMap<String, ResolveInfo>(activity.size());
        
        for (ResolveInfo ri : activity) {
        	sharePackageMap.put(ri.activityInfo.packageName, ri);
        }
        
        // give first priority to certain known items
        for (String knownItem : PREFERRED_ITEMS) {
        	// For example, with Gmail, WhatsApp and an unlisted app installed, the list becomes
        	// WhatsApp, Gmail, then the unlisted app. Removing each match from the map keeps the
        	// addAll below from adding it a second time.
        	ResolveInfo info = sharePackageMap.get(knownItem);
        	if (info != null) {
        		shareList.add(info);
        		sharePackageMap.remove(knownItem);
        	}
        }
        // Packages not in PREFERRED_ITEMS follow in HashMap iteration order, which is not
        // specified.
        shareList.addAll(sharePackageMap.values());
        return shareList;
    }

    private void shareUsingNativeIntent(ResolveInfo ri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The explicit component sends the share to the chosen activity only, with no chooser.
        intent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Words On Tour");
        intent.putExtra(Intent.EXTRA_TEXT, mTextToShare);

        if (FB_PACKAGE_NAME.equalsIgnoreCase(ri.activityInfo.packageName)) {
            intent.setType("image/*");
            AssetManager am = getAssets();
            FileOutputStream fos = null;
            InputStream is = null;
            File tempFile = null;
            try {
                // Takes the text after the last '/', so "share/score.png" gives "score.png"; a
                // path with no slash is used whole because lastIndexOf returns -1. The copy goes
                // to the root of external storage and replaces any file there with the same name.
                String fileName = mImagePath.substring(mImagePath.lastIndexOf('/') + 1);
                is = am.open(mImagePath);
                tempFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), fileName);
                fos = new FileOutputStream(tempFile);
                // The buffer is sized from available(), and readFully fills exactly that many
                // bytes.
                byte[] buffer = new byte[is.available()];
                new DataInputStream(is).readFully(buffer);
                fos.write(buffer, 0, buffer.length);
                fos.close();
                is.close();
            } catch (Exception exp) {
                Log.e(TAG, "could not write file", exp);
                // a partly written file is not shared
                tempFile = null;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception exp) {
                        // okay
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception exp) {
                        // okay
                    }
                }
            }
            // If the copy failed or never produced a file, the share is abandoned with a toast, and
            // the caller still finishes the activity.
            if (tempFile != null && tempFile.exists()) {
                Uri uri = Uri.fromFile(tempFile);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                Toast.makeText(this, "Problem sharing with Facebook", Toast.LENGTH_LONG).show();
                return;
            }
        } else if (MESSAGING_PACKAGE_NAME.equalsIgnoreCase(ri.activityInfo.packageName)) {
            // The messaging app gets only the subject and text, with no image stream.
            intent.setType("text/plain");
        } else {
            intent.setType("image/*");
            // Other apps read the image through the content provider at authority
            // com.meldelix.wordsontour, with mImagePath as the URI path.
            Uri uri = Uri.parse("content://com.meldelix.wordsontour/" + mImagePath);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }    

        startActivity(intent);
    }
    
    private void shareToFacebook() {
        final Session session = Session.getActiveSession();
        // Posting needs an open session; without one the activity simply finishes.
        if (session == null || !session.isOpened()) {
            Log.e(TAG, "No active Facebook session");
            finish();
            return;
        }
        
        List<String> permissions = session.getPermissions();
        // The method returns without finishing so the activity is still alive to receive the
        // permission result in onActivityResult.
        if (!permissions.contains(FB_PERMISSION)) {
            // request additional permissions
            session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, FB_PERMISSION));
            return;
        }
        
        final Bundle param = new Bundle();
        // add image
        AssetManager am = getAssets();
        
        InputStream is = null;
        try {
            is = am.open(mImagePath);
            // If loading the image fails, the request is still sent, just without a "picture"
            // entry.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            param.putByteArray("picture", buffer);
        } catch (Exception exp) {
            Log.e(TAG, "Could not load image from " + mImagePath, exp);
        } finally {
            if (is != null) {
                try {
                   is.close();
                } catch (IOException exp) {
                    // ignore
                }
            }
        }
        
        Request r = new Request(session, "me/photos", param, HttpMethod.POST, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                // This callback runs after the activity has finished, so the toasts use the
                // application context.
                if (response.getError() != null) {
                    Toast.makeText(WordTiltApplication.getInstance(), "Could not post to Facebook", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Could not share to Facebook, error=" + response.getError());
                } else {
                    Toast.makeText(WordTiltApplication.getInstance(), "Successfully posted to Facebook", Toast.LENGTH_SHORT).show();
                    Log.i(TAG, "Successfully shared to Facebook");
                }
            }
        });
        
        RequestAsyncTask task = new RequestAsyncTask(r);
        task.execute();
        
        // This toast shows while the post is in progress; the success or failure toast follows
        // from the callback.
        Toast.makeText(this, "Posting to Facebook...", Toast.LENGTH_LONG).show();

        finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Session session = Session.getActiveSession();
        if (session != null) {
            // The session returns true only when it consumed this result; every branch except a
            // newly granted publish permission finishes the activity.
            if (session.onActivityResult(this, requestCode, resultCode, data)) {
                if (!session.isOpened()) {
                    // something went wrong
                    finish();
                } else {
                    List<String> permissions = session.getPermissions();
                    if (permissions.contains(FB_PERMISSION)) {
                        // user just granted us permission to post
                        // so post the image
                        shareToFacebook();
                    } else {
                        finish();
                    }
                }
            } else {
                // something went wrong
                finish();
            }
        } else {
            // something went wrong
            finish();
        }
        
    }
}
