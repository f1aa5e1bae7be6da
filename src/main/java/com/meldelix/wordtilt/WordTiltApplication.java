/*
 * Starts the app process: it picks the store from the installer package, loads the native
 * cocos2dcpp library, then sets up the native context and the social SDK. Next it builds a set of
 * manager objects, keeps each in a field and hands it out through a getter. onTerminate releases
 * the activity reference, disables the orientation manager, unregisters the lifecycle callbacks
 * and nulls the fields. Static helpers reach the current activity through a weak reference, which
 * setCurrentActivity sets, and post work to the Cocos2d-x GL thread.
 */
package com.meldelix.wordtilt;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import com.meldelix.sdk.cxx.CXXContext;
import com.meldelix.sdk.misocial.MiSocial;
import com.meldelix.wordtilt.analytics.GoogleAnalyticsManager;
import com.meldelix.wordtilt.analytics.IGoogleAnalyticsManager;
import com.meldelix.wordtilt.jni.Globals;
import com.meldelix.wordtilt.jni.managers.AchievementService;
import com.meldelix.wordtilt.jni.managers.CrittercismManager;
import com.meldelix.wordtilt.jni.managers.DeviceInfoManager;
import com.meldelix.wordtilt.jni.managers.InstallTrackerManager;
import com.meldelix.wordtilt.jni.managers.OrientationManager;
import com.meldelix.wordtilt.jni.managers.TwitterManager;
import com.meldelix.wordtilt.jni.managers.MeldelixAdManager;
import com.meldelix.wordtilt.managers.FontManager;
import com.meldelix.wordtilt.util.ForegroundTrackingActivityLifecycleCallbacks;
import com.meldelix.wordtilt.util.Log;
import com.meldelix.wordtilt.util.ReadWriteLockSharedPreferences;

import java.lang.ref.WeakReference;

import javax.annotation.Nullable;

import org.cocos2dx.lib.Cocos2dxHelper;

public class WordTiltApplication extends Application
{
	/**
	 * Log tag taken from the class's simple name, so it follows a rename.
	 */
	private static final String TAG = WordTiltApplication.class.getSimpleName();
    /**
     * Private preferences file that onCreateReadWriteLockSharedPreferences wraps with a read-write
     * lock.
     */
    private static final String PREFERENCES_FILENAME = "application.prefs";
	
	/**
	 * Assigned in onCreate and never cleared, so it is null only before the application has been
	 * created.
	 */
	private static WordTiltApplication sInstance;
    private Market mMarket;
	
	
	/**
	 * Returns null before onCreate, which is why each static helper below checks it first.
	 */
	public static WordTiltApplication getInstance()
	{
		return sInstance;
	}
	
	
	//// LIFECYCLE /////////////////////////////////////////////////////////////
	
	@Override
	public void onCreate()
	{
		Log.i(TAG, "onCreate");

        // An installer name starting with com.amazon selects AMAZON. A null name, as for an
        // unknown install source, or any other installer selects GOOGLE_PLAY.
        PackageManager pkgManager = getPackageManager();
        String installerPackageName = pkgManager.getInstallerPackageName(getPackageName());
        if (installerPackageName != null && installerPackageName.startsWith("com.amazon"))
        {
            mMarket = Market.AMAZON;
        }
        else
        {
            mMarket = Market.GOOGLE_PLAY;
        }

		// Set before super.onCreate and before any manager is built, so code run from those
		// constructors can already call getInstance.
		sInstance = this;
		super.onCreate();
		com.meldelix.core.util.Log.init(null, false);
		// The native library loads before the native context and the social SDK are set up.
		System.loadLibrary("cocos2dcpp");
		CXXContext.createCXXContext(getApplicationContext());
		MiSocial.initialize(this, Globals.AppConstants.Z_LIVE_APP_ID());
		
		// Each onCreate step stores a new object in its field, so a getter returns null for any
		// manager whose step has not run yet.
		onCreateDeviceInfoManager();
		onCreateCrittercismManager();
		onCreateReadWriteLockSharedPreferences();
		onCreateActivityLifecycleCallbacks();
		onCreateGoogleAnalyticsManager();
		onCreateOrientationManager();
		onCreateInstallTrackerManager();
		onCreateMeldelixAdManager();
		onCreateAchievementService();
		onCreateFontManager();
		onCreateTwitterManager();
	}
	
	@Override
	public void onTerminate()
	{
		Log.i(TAG, "WordTiltApplication::onTerminate");
		super.onTerminate();
		
		// Teardown roughly reverses the creation order. The ad and device info managers are
		// cleared last, and the activity reference is dropped first.
		onTerminateActivity();
		onTerminateTwitterManager();
		onTerminateFontManager();
		onTerminateAchievementService();
		onTerminateInstallTrackerManager();
		onTerminateOrientationManager();
		onTerminateGoogleAnalyticsManager();
		onTerminateActivityLifecycleCallbacks();
		onTerminateReadWriteLockSharedPreferences();
		onTerminateCrittercismManager();
		onTerminateMeldelixAdManager();
		onTerminateDeviceInfoManager();
	}
	
	
	//// PLATFORM UTIL /////////////////////////////////////////////////////////
	
	public static void backgroundApplication()
	{
		// Bring activity into background
		if (WordTiltApplication.getInstance() != null)
		{
		    // Sends the user to the home screen. NEW_TASK is needed because the intent starts from
		    // the application context, not from an activity.
		    Intent intent = new Intent(Intent.ACTION_MAIN);
		    intent.addCategory(Intent.CATEGORY_HOME);
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    WordTiltApplication.getInstance().getApplicationContext().startActivity(intent);
		}
	}
	
	public static void toggleKeepScreenOn(final boolean enable)
	{
		// Returns silently when there is no application, no activity was ever set, the activity
		// was collected, or it has no window.
		if (WordTiltApplication.getInstance() == null || WordTiltApplication.getInstance().mCurrentActivityRef == null) return;
		final Activity activity = WordTiltApplication.getInstance().mCurrentActivityRef.get();
		if (activity == null || activity.getWindow() == null) return;
		// The window flag is changed on the activity's UI thread, because the caller may be on
		// another thread, such as the GL thread.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					if (enable)
					{
						activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
					else
					{
						activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}
				catch (Exception e)
				{
					// A failure is only logged, so the caller never sees an exception.
					Log.e(TAG, "Failed to toggle keep screen on flag: " + enable, e);
				}
			}
		});
	}
	
	
	//// WORDTILT APPLICATION API //////////////////////////////////////////////
	
	// Activity
	
	@Nullable
	private ForegroundTrackingActivityLifecycleCallbacks mForegroundTrackingActivityLifecycleCallbacks;
	/**
	 * Weak so that a destroyed activity can still be garbage-collected, which means get() may
	 * return null at any time.
	 */
	@Nullable
	private WeakReference<Activity> mCurrentActivityRef;
	
	/**
	 * Clears the weak reference before dropping it, so a stale activity cannot be returned
	 * afterwards.
	 */
	private void onTerminateActivity()
	{
		if (mCurrentActivityRef != null) mCurrentActivityRef.clear();
		mCurrentActivityRef = null;
	}
	

	@Nullable
	private ReadWriteLockSharedPreferences mReadWriteLockSharedPreferences;

	// Google Analytics
	@Nullable
	private IGoogleAnalyticsManager mGoogleAnalyticsManager;
	@Nullable
	private InstallTrackerManager mInstallTrackerManager;
	@Nullable
	private DeviceInfoManager mDeviceInfoManager;
	@Nullable
	private OrientationManager mOrientationManager;
	@Nullable
	private MeldelixAdManager mMeldelixAdManager;
	@Nullable
	private AchievementService mAchievementService;
	@Nullable
	private FontManager mFontManager;
	@Nullable
	private TwitterManager mTwitterManager;
    @Nullable
    private CrittercismManager mCrittercismManager;

	
	private void onCreateCrittercismManager()
	{
		mCrittercismManager =
			new CrittercismManager(
				this.getApplicationContext());
	}

	private void onTerminateCrittercismManager()
	{
		mCrittercismManager = null;
	}

	private void onCreateReadWriteLockSharedPreferences()
	{
		mReadWriteLockSharedPreferences =
			new ReadWriteLockSharedPreferences(
				this.getSharedPreferences(
					PREFERENCES_FILENAME,
					Context.MODE_PRIVATE));
	}
	
	private void onTerminateReadWriteLockSharedPreferences()
	{
		mReadWriteLockSharedPreferences = null;
	}

	private void onCreateActivityLifecycleCallbacks()
	{
		mForegroundTrackingActivityLifecycleCallbacks =
			new ForegroundTrackingActivityLifecycleCallbacks();
			
		// Registration lets the callbacks see activity transitions, which isInForeground and
		// isInBackground depend on.
		this.registerActivityLifecycleCallbacks(
			mForegroundTrackingActivityLifecycleCallbacks);
	}
	
	private void onTerminateActivityLifecycleCallbacks()
	{
		// Unregisters the same instance that onCreate registered, then drops it.
		this.unregisterActivityLifecycleCallbacks(
			mForegroundTrackingActivityLifecycleCallbacks);
			
		mForegroundTrackingActivityLifecycleCallbacks = null;
	}
	
	private void onCreateGoogleAnalyticsManager() 
	{
		mGoogleAnalyticsManager =
			new GoogleAnalyticsManager(
				this);
	}

	private void onTerminateGoogleAnalyticsManager()
	{
		mGoogleAnalyticsManager = null;
	}

	private void onCreateDeviceInfoManager() {
		mDeviceInfoManager =
				new DeviceInfoManager(
						this.getApplicationContext());
	}

	private void onTerminateDeviceInfoManager()
	{
		mDeviceInfoManager = null;
	}

	private void onCreateOrientationManager() {
		mOrientationManager =
			new OrientationManager(
				this.getApplicationContext());
	}

	/**
	 * Any exception from disable is ignored, including the one a null manager would raise, so the
	 * field is always cleared.
	 */
	private void onTerminateOrientationManager()
	{
		try
		{
			mOrientationManager.disable();
		}
		catch (Exception e)
		{
			// don't care
		}
		mOrientationManager = null;
	}

	private void onCreateMeldelixAdManager()
	{
		mMeldelixAdManager =
			new MeldelixAdManager(this.getApplicationContext());
	}
	
	private void onTerminateMeldelixAdManager()
	{
		mMeldelixAdManager = null;
	}
	
	private void onCreateAchievementService()
	{
		mAchievementService =
			new AchievementService();
	}

	private void onTerminateAchievementService()
	{
		mAchievementService = null;
	}
	
	private void onCreateFontManager() {
		mFontManager =
			new FontManager( this.getApplicationContext());
	}

	private void onTerminateFontManager() {
		mFontManager = null;
	}

	private void onCreateTwitterManager() {
		mTwitterManager =
			new TwitterManager();
	}
	
	private void onTerminateTwitterManager() {
		mTwitterManager = null;
	}
	
	
	/**
	 * Synchronized so two callers cannot interleave the clear and the replace. Passing null stores
	 * a reference whose get() returns null.
	 */
	public synchronized void setCurrentActivity(Activity pActivity)
	{
		if (mCurrentActivityRef != null) mCurrentActivityRef.clear();
		mCurrentActivityRef = new WeakReference<Activity>(pActivity);
	}
	
	/**
	 * Returns null if no activity was set, onTerminate ran, or the activity has been collected.
	 */
	public Activity getCurrentActivity()
	{
		return mCurrentActivityRef != null ? mCurrentActivityRef.get() : null;
	}

	public CrittercismManager getCrittercismManager()
	{
		return mCrittercismManager;
	}
	
	public ReadWriteLockSharedPreferences getSharedPreferences()
	{
		return mReadWriteLockSharedPreferences;
	}
	
	public IGoogleAnalyticsManager getGoogleAnalyticsManager() 
	{
		return mGoogleAnalyticsManager;
	}

	public DeviceInfoManager getDeviceInfoManager() {
		return mDeviceInfoManager;
	}
	
	public AchievementService getAchievementService()
	{
		return mAchievementService;
	}

	public OrientationManager getOrientationManager() {
		return mOrientationManager;
	}

	public InstallTrackerManager getInstallTrackerManager() {
		return mInstallTrackerManager;
	}
	
	public MeldelixAdManager getMeldelixAdManager() 
	{
		return mMeldelixAdManager;
	}
	
	public FontManager getFontManager() {
		return mFontManager;
	}

	public TwitterManager getTwitterManager() {
		return mTwitterManager;
	}

	private void onCreateInstallTrackerManager() {
		mInstallTrackerManager =
			new InstallTrackerManager(
				this.getApplicationContext());
	}

	private void onTerminateInstallTrackerManager()
	{
		mInstallTrackerManager = null;
	}
	
	/**
	 * Delegates to the callbacks registered in onCreate. The answer reflects only the activity
	 * events seen since then.
	 */
	public boolean isInForeground() 
	{
		return mForegroundTrackingActivityLifecycleCallbacks.isInForeground();
	}
	
	public boolean isInBackground() 
	{
		return mForegroundTrackingActivityLifecycleCallbacks.isInBackground();
	}

    public Market getMarket()
    {
        return mMarket;
    }

	/**
	 * Posts r to the Cocos2d-x GL thread only when Cocos2dxHelper has an activity. Otherwise r is
	 * dropped with an error log, and an exception from posting is logged rather than thrown.
	 */
	public static void runOnGLThread(Runnable r)
	{
		if (Cocos2dxHelper.getActivity() != null)
		{
			try
			{
				Cocos2dxHelper.runOnGLThread(r);
			}
			catch (Exception e)
			{
				Log.e(TAG, "runOnGLThread exception", e);
			}
		}
		else
		{
			Log.e(TAG, "there is no Cocos2dxActivity!");
		}
	}

    /**
     * Store chosen once in onCreate from the installer package name.
     */
    public enum Market
    {
        GOOGLE_PLAY,
        AMAZON
    }
}
