/*
 * Static helpers over Android system services: cached device and version lookups, package and
 * application info, hiding the soft keyboard, SDK level checks, manifest meta-data readers and a
 * coarse connection type. The cached lookups are synchronized on the class and fill a static field
 * on their first call. After that, the Context passed in is ignored. Every meta-data reader goes
 * through getMetaData, which queries the package manager again on each call. The opt readers fall
 * back to a default for a missing key, while the get readers throw SystemUtilsException.
 */
package com.meldelix.wordtilt.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

public final class SystemUtils {
	
	/**
	 * Means the version code has not been looked up yet. It differs from VERSION_CODE_UNKNOWN so
	 * that a failed lookup is cached and not tried again.
	 */
	private static final int VERSION_CODE_DEFAULT = Integer.MIN_VALUE;
    private static final String VERSION_NAME_UNKNOWN = "Unknown";
    /**
     * The device ID fallback uses the same text as the version-name fallback.
     */
    private static final String DEVICE_ID_UNKNOWN = VERSION_NAME_UNKNOWN;
    private static final int VERSION_CODE_UNKNOWN = -1;
	
	/**
	 * Null means not yet fetched. After the first call it always holds either the ID or the
	 * fallback text.
	 */
	@Nullable
	private static String sDeviceID = null;
	
    private static int sVersionCode = VERSION_CODE_DEFAULT;
    
    @Nullable
    private static String sVersionName = null;
	
	private SystemUtils() {
		// no op
	}
	
	/**
	 * Requires READ_PHONE_STATE permission
	 */
	public static final synchronized String getDeviceID(final Context pContext) {
		// The first call fills the cache for the whole process. A null ID from TelephonyManager is
		// stored as the fallback text, so later calls return it without asking again.
		if (sDeviceID == null) {
			final TelephonyManager manager = (TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE);
            final String deviceId = manager.getDeviceId();
			if (deviceId == null) {
				sDeviceID = DEVICE_ID_UNKNOWN;
			} else {
				sDeviceID = deviceId;
			}
		}
		return sDeviceID;
	}

    public static final synchronized int getPackageVersionCode(final Context context) {
        if (sVersionCode == VERSION_CODE_DEFAULT) {
            final PackageInfo packageInfo = getPackageInfo(context);
            if (packageInfo == null) {
                sVersionCode = VERSION_CODE_UNKNOWN;
            } else {
                sVersionCode = packageInfo.versionCode;
            }
        }
        return sVersionCode;
    }
    
    public static final synchronized String getPackageVersionName(final Context context) {
    	// versionName can be null when the app declares no android:versionName. The field then
    	// stays null, and the lookup runs again on the next call.
    	if (sVersionName == null) {
    		final PackageInfo packageInfo = getPackageInfo(context);
    		if (packageInfo == null) {
    			sVersionName = VERSION_NAME_UNKNOWN;
    		} else {
    			sVersionName = packageInfo.versionName;
    		}
    	}
    	return sVersionName;
    }
    
    /**
     * Returns null instead of throwing when the package manager cannot find this app's own package
     * name.
     */
    @CheckForNull
    private static final PackageInfo getPackageInfo(final Context pContext) {
        PackageInfo packageInfo = null;
        try {
            final PackageManager packageManager = pContext.getPackageManager();
            packageInfo = packageManager.getPackageInfo(pContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }
        return packageInfo;
    }
    
    public static String getPackageName(final Context pContext) {
        return pContext.getPackageName();
    }

    /**
     * An installed package is detected only by getPackageInfo not throwing NameNotFoundException.
     * GET_META_DATA just adds meta-data to a result that is thrown away.
     */
    public static boolean isPackageInstalled(final Context pContext, final String packageName) {
        final PackageManager packageManager = pContext.getPackageManager();
        boolean installed = false;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            installed = true;
        } catch (final PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
    
    /**
     * Passes flags 0, so the returned metaData is not filled in. Use the other overload with
     * GET_META_DATA to read manifest meta-data.
     */
    public static ApplicationInfo getApplicationInfo(final Context context) throws SystemUtilsException {
    	return getApplicationInfo(context, 0);
    }
    
    /**
     * Looks up this app's own package. NameNotFoundException is rethrown, wrapped in the checked
     * SystemUtilsException.
     */
    public static ApplicationInfo getApplicationInfo(final Context context, final int pFlags) throws SystemUtilsException {
    	try {
			return context.getPackageManager().getApplicationInfo(context.getPackageName(), pFlags);
		} catch (final PackageManager.NameNotFoundException pNameNotFoundException) {
			throw new SystemUtilsException(pNameNotFoundException);
		}
    }

	/**
	 * The view is only used for its window token. Flags 0 hide the keyboard whether it was shown
	 * implicitly or explicitly.
	 */
	public static final void hideSoftInput(final Context context, final View focusedView) {
    	final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }
	
	/**
	 * Inclusive comparison with the device's SDK level. With SDK_INT 21, an argument of 21 or
	 * higher returns true.
	 */
	public static boolean isAndroidVersionOrLower(final int pBuildVersionCode) {
		return (Build.VERSION.SDK_INT <= pBuildVersionCode);
	}
	
	public static boolean isAndroidVersionOrHigher(final int pBuildVersionCode) {
		return (Build.VERSION.SDK_INT >= pBuildVersionCode);
	}
	
	/**
	 * Both bounds are inclusive. With SDK_INT 23, the range 21 to 23 returns true and the range 24
	 * to 28 returns false.
	 */
	public static boolean isAndroidVersion(final int pBuildVersionCodeMin, final int pBuildVersionCodeMax) {
		return ((Build.VERSION.SDK_INT >= pBuildVersionCodeMin) && (Build.VERSION.SDK_INT <= pBuildVersionCodeMax));
	}
	
	/**
	 * An absent key, or a value of another type, gives Bundle's default false. This reader cannot
	 * tell a missing key from a stored false.
	 */
	public static boolean optMetaDataBoolean(final Context pContext, final String pKey) throws SystemUtilsException {
		final Bundle bundle = getMetaData(pContext);
		return bundle.getBoolean(pKey);
	}
	
	public static boolean optMetaDataBoolean(final Context pContext, final String pKey, final boolean pDefaultValue) throws SystemUtilsException {
		final Bundle bundle = getMetaData(pContext);
		return bundle.getBoolean(pKey, pDefaultValue);
	}
	
	/**
	 * An absent key or a value of another type gives 0.
	 */
	public static int optMetaDataInt(final Context pContext, final String pKey) throws SystemUtilsException {
		final Bundle bundle = getMetaData(pContext);
		return bundle.getInt(pKey);
	}
	
	public static int optMetaDataInt(final Context pContext, final String pKey, final int pDefaultValue) throws SystemUtilsException {
		final Bundle bundle = getMetaData(pContext);
		return bundle.getInt(pKey, pDefaultValue);
	}
	
	public static float optMetaDataFloat(final Context pContext, final String pKey) throws SystemUtilsException {
		final Bundle bundle = getMetaData(pContext);
		return bundle.getFloat(pKey);
	}
	
	public static float optMetaDataFloat(final Context pContext, final String pKey, final float pDefaultValue) throws SystemUtilsException {
		final Bundle bundle = getMetaData(pContext);
		return bundle.getFloat(pKey, pDefaultValue);
	}
	
	/**
	 * An absent key or a non-string value gives null.
	 */
	public static String optMetaDataString(final Context pContext, final String pKey) throws SystemUtilsException {
		final Bundle bundle = getMetaData(pContext);
		return bundle.getString(pKey);
	}
	
	public static String optMetaDataString(final Context pContext, final String pKey, final String pDefaultValue) throws SystemUtilsException {
		final Bundle bundle = getMetaData(pContext);
        // Because of the containsKey check, the default covers only an absent key. A key that is
        // present with a non-string value returns null, not the default.
        return bundle.containsKey(pKey) ? bundle.getString(pKey) : pDefaultValue;
	}
	
	public static int optMetaDataColor(final Context pContext, final String pKey) throws SystemUtilsException {
		final Bundle bundle = getMetaData(pContext);
		// Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB or a color name. An unparsable
		// string throws IllegalArgumentException from parseColor, and that exception is not
		// wrapped in SystemUtilsException.
		return Color.parseColor(bundle.getString(pKey));
	}
	
	public static int optMetaDataColor(final Context pContext, final String pKey, final int pDefaultValue) throws SystemUtilsException {
		final Bundle bundle = getMetaData(pContext);
        // The default covers only an absent key. A present but unparsable value still throws from
        // parseColor.
        return bundle.containsKey(pKey) ? Color.parseColor(bundle.getString(pKey)) : pDefaultValue;
	}

	public static boolean getMetaDataBoolean(Context pContext, String pKey) throws SystemUtilsException {
		final Bundle bundle = getMetaData(pContext);
		if (bundle.containsKey(pKey)) {
			return bundle.getBoolean(pKey);
		} else {
			// The message names the missing key, and the IllegalArgumentException becomes the
			// cause of the checked exception.
			throw new SystemUtilsException(new IllegalArgumentException("Could not find meta data with key: '" + pKey + "'."));
		}
	}
	
	public static int getMetaDataInt(Context context, String key) throws SystemUtilsException {
		final Bundle bundle = getMetaData(context);
		if (bundle.containsKey(key)) {
			return bundle.getInt(key);
		} else {
			throw new SystemUtilsException(new IllegalArgumentException("Could not find meta data with key: '" + key + "'."));
		}
	}

	public static float getMetaDataFloat(Context pContext, String pKey) throws SystemUtilsException {
		final Bundle bundle = getMetaData(pContext);
		if (bundle.containsKey(pKey)) {
			return bundle.getFloat(pKey);
		} else {
			throw new SystemUtilsException(new IllegalArgumentException("Could not find meta data with key: '" + pKey + "'."));
		}
	}

	public static String getMetaDataString(Context pContext, String pKey) throws SystemUtilsException {
		final Bundle bundle = getMetaData(pContext);
		if (bundle.containsKey(pKey)) {
			// Uses get().toString() rather than getString, so number and boolean meta-data come
			// back as text. For example, an integer 42 gives "42".
			return bundle.get(pKey).toString();
		} else {
			throw new SystemUtilsException(new IllegalArgumentException("Could not find meta data with key: '" + pKey + "'."));
		}
	}

	public static int getMetaDataColor(Context pContext, String pKey) throws SystemUtilsException {
		final Bundle bundle = getMetaData(pContext);
		if (bundle.containsKey(pKey)) {
			// A present key whose value is not a string, or cannot be parsed as a color, still
			// fails inside parseColor.
			return Color.parseColor(bundle.getString(pKey));
		} else {
			throw new SystemUtilsException(new IllegalArgumentException("Could not find meta data with key: '" + pKey + "'."));
		}
	}
	
	/**
	 * Any failure, unchecked ones included, is wrapped in SystemUtilsException, so a lookup
	 * failure arrives wrapped twice. The result is empty when the manifest declares no meta-data.
	 */
	public static Bundle getMetaData(final Context pContext) throws SystemUtilsException {
		try {
			final ApplicationInfo applicationInfo = getApplicationInfo(pContext, PackageManager.GET_META_DATA);
			// Nothing is cached, so every meta-data read repeats the package manager query and,
			// when there is no meta-data, builds a new Bundle.
			return applicationInfo.metaData != null ? applicationInfo.metaData : new Bundle();
        } catch (Throwable t) {
            throw new SystemUtilsException(t);
        }
	}
	
	public static String getConnectionType(Context context) {
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A network type the device does not support gives null info, which counts as not
		// connected.
		NetworkInfo networkInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo.State mobile = (networkInfo == null) ? null : networkInfo.getState();
		networkInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State wifi = (networkInfo == null) ? null : networkInfo.getState();
		// Mobile is checked before Wi-Fi, so with both connected the result is "3g". CONNECTING
		// counts as connected for both types.
		if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
			return "3g";
		} else if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
			return "wifi";
		} else {

			return "unknown";
		}
	}
	
    /**
     * A checked wrapper for package and meta-data lookup failures. The original error is kept as
     * its cause.
     */
    public static class SystemUtilsException extends Exception {
		private static final long serialVersionUID = -5811783739256113475L;
		
		public SystemUtilsException() {
			super();
		}
		
		public SystemUtilsException(final String pMessage) {
			super(pMessage);
		}
		
		public SystemUtilsException(final Throwable pThrowable) {
			super(pThrowable);
		}
		
		public SystemUtilsException(final String pMessage, final Throwable pThrowable) {
			super(pMessage, pThrowable);
		}
    }
}
