package com.meldelix.wordtilt.ui.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import com.meldelix.wordsontour.R;
import com.meldelix.wordtilt.Logs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.io.InputStream;

/** The share screen and the provider that serves the shared image. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /** The shared image stands for any asset; the font is the one asset the app ships. */
    private static final String IMAGE = "res/fonts/MuseoSansRounded-900.ttf";

    private final Application app = RuntimeEnvironment.getApplication();

    /** An installed app with activities that send images. */
    private void install(String pkg, String label, String... activities) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The label is set because the tap test expects "Twitter", this app's label, in the logged
        // share click.
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        for (String activity : activities) {
            ComponentName name = new ComponentName(pkg, activity);
            pm.addActivityIfNotPresent(name);
            IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
            send.addDataType("image/*");
            pm.addIntentFilterForActivity(name, send);
        }
    }

    @Before
    public void installSenders() throws Exception {
        // Notes gets two send activities so the list test can show that a package is listed once,
        // not once per activity.
        install("com.example.notes", "Notes", "com.example.notes.Send", "com.example.notes.SendAll");
        install("com.android.mms", "Messaging", "com.android.mms.Compose");
        install("com.twitter.android", "Twitter", "com.twitter.android.Post");
    }

    private ShareActivity shareScreen() {
        Intent intent = new Intent(app, ShareActivity.class)
                .putExtra(ShareActivity.KEY_TEXT_TO_SHARE, "I scored 90")
                .putExtra(ShareActivity.KEY_IMAGE_PATH, IMAGE);
        // setup() runs create, start, resume and visible, so the list is built and filled before a
        // test reads it.
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    private static ListView list(ShareActivity screen) {
        return (ListView) screen.findViewById(R.id.list);
    }

    @Test
    public void listsEachSenderOncePreferredFirst() {
        ListView list = list(shareScreen());
        String[] packages = new String[list.getAdapter().getCount()];
        for (int i = 0; i < packages.length; i++) {
            packages[i] = ((ResolveInfo) list.getAdapter().getItem(i)).activityInfo.packageName;
        }
        // The expected order is the reverse of the install order, so it comes from the screen's
        // own preference rather than from the package manager; Notes appears once despite its two
        // activities.
        assertArrayEquals(new String[] {"com.twitter.android", "com.android.mms", "com.example.notes"}, packages);
    }

    @Test
    public void tapSendsToThatAppTellsTheGameAndCloses() {
        ShareActivity screen = shareScreen();
        // Row 0 is Twitter, by the order the list test checks.
        shadowOf(list(screen)).performItemClick(0);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(new ComponentName("com.twitter.android", "com.twitter.android.Post"), sent.getComponent());
        assertEquals("I scored 90", sent.getStringExtra(Intent.EXTRA_TEXT));
        // For Twitter the image travels as a content URI: the authority com.meldelix.wordsontour
        // followed by the asset path.
        assertEquals(Uri.parse("content://com.meldelix.wordsontour/" + IMAGE), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(Logs.messages("cocos2dcpp").contains("Track.logShareClick(Twitter)"));
        assertTrue(screen.isFinishing());

        // A fresh screen is needed because the first one is finishing; row 1 is Messaging, which
        // gets plain text and no EXTRA_STREAM.
        shadowOf(list(shareScreen())).performItemClick(1);
        sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.mms", sent.getComponent().getPackageName());
        assertEquals("text/plain", sent.getType());
        assertFalse(sent.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void providerServesTheAsset() throws IOException {
        // Uses the same URI form the share intent carried and compares the served stream byte for
        // byte with the asset read straight from AssetManager.
        InputStream served = app.getContentResolver().openInputStream(Uri.parse("content://com.meldelix.wordsontour/" + IMAGE));
        assertArrayEquals(app.getAssets().open(IMAGE).readAllBytes(), served.readAllBytes());
    }
}
