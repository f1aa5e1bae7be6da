/*
 * Wraps an ad SDK that may be absent from the classpath, reaching its classes, static fields,
 * constructors and methods only through reflection, so this code holds no compile-time reference
 * to it. MillennialClass loads the SDK classes by name. Each nested proxy keeps static
 * ReflectionField, ReflectionMethod or ReflectionConstructor handles bound to those classes and
 * forwards its calls to the SDK object it holds in mInstance. Callers check hasMillennial and call
 * init before building request, banner or interstitial proxies. Callbacks flow back through
 * MillennialRequestListenerProxy, which implements the SDK's RequestListener dynamically and turns
 * each call into a typed MillennialRequestListener call carrying a MillennialAdProxy.
 */
package com.meldelix.sdk.mobileads;

import static com.meldelix.sdk.mobileads.MillennialProxy.MillennialClass.*;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.zap.reflection.ReflectionClass;
import com.meldelix.sdk.zap.reflection.ReflectionConstructor;
import com.meldelix.sdk.zap.reflection.ReflectionField;
import com.meldelix.sdk.zap.reflection.ReflectionInterfaceProxy;
import com.meldelix.sdk.zap.reflection.ReflectionMethod;

import java.lang.reflect.Method;
import java.util.Map;

public class MillennialProxy
{
    /**
     * Used only by the listener proxy to log callback names it has no branch for.
     */
    private static final String LOG_TAG = MillennialProxy.class.getSimpleName();

    /* package */ interface MillennialClass
    {
        // SDK
        Class<?> MMSDK                 = ReflectionClass.load("com.millennialmedia.android.MMSDK");
        // Ads
        Class<?> RequestListener       = ReflectionClass.load("com.millennialmedia.android.RequestListener");
        /**
         * Interface fields are implicitly public static final, so each class is looked up once,
         * when MillennialClass is first initialized, and every handle below is bound to these
         * Class objects.
         */
        Class<?> MMAdView              = ReflectionClass.load("com.millennialmedia.android.MMAdView");
        Class<?> MMAd                  = ReflectionClass.load("com.millennialmedia.android.MMAd");
        Class<?> MMRequest             = ReflectionClass.load("com.millennialmedia.android.MMRequest");
        Class<?> MMInterstitial        = ReflectionClass.load("com.millennialmedia.android.MMInterstitial");
    }

    /**
     * Static entry points for SDK-wide setup. Each handle targets MMSDK and is invoked with a null
     * target, so only static SDK members are touched.
     */
    public static class MillennialSdkProxy
    {
        /**
         * Handles to static MMSDK constants; each read below passes null as the target because the
         * fields are static.
         */
        private interface sField
        {
            // SDK
            ReflectionField VERSION                         = new ReflectionField(MMSDK, "VERSION");
            ReflectionField LOG_LEVEL_ERROR                 = new ReflectionField(MMSDK, "LOG_LEVEL_ERROR");
            ReflectionField LOG_LEVEL_DEBUG                 = new ReflectionField(MMSDK, "LOG_LEVEL_DEBUG");
            ReflectionField LOG_LEVEL_INFO                  = new ReflectionField(MMSDK, "LOG_LEVEL_INFO");
            ReflectionField LOG_LEVEL_VERBOSE               = new ReflectionField(MMSDK, "LOG_LEVEL_VERBOSE");
        }

        /**
         * Integer.TYPE makes the lookup match a primitive int parameter rather than a boxed
         * Integer.
         */
        private interface sMethod
        {
            // SDK
            ReflectionMethod initialize                     = new ReflectionMethod(MMSDK, "initialize", Context.class);
            ReflectionMethod getDefaultAdId                 = new ReflectionMethod(MMSDK, "getDefaultAdId");
            ReflectionMethod setLogLevel                    = new ReflectionMethod(MMSDK, "setLogLevel", Integer.TYPE);
        }

        /**
         * Only static members exist here, so the class is never instantiated.
         */
        private MillennialSdkProxy()
        {
        }

        /**
         * A null MMSDK means the SDK class could not be loaded by name, and every other proxy here
         * depends on that class set.
         */
        public static boolean hasMillennial()
        {
            return MillennialClass.MMSDK != null;
        }

        /**
         * Returns false without touching the SDK when hasMillennial is false. Otherwise it
         * initializes the SDK, sets its log level and sets result to true after those calls,
         * without checking their outcome.
         */
        public static boolean init(Context context)
        {
            boolean result = false;

            if(hasMillennial())
            {
                // The application context is passed instead of the caller's context, so an
                // Activity handed in here is not the object the SDK receives.
                sMethod.initialize.invokeObject(null, context.getApplicationContext());

                // The SDK log level follows AdLog: the debug constant when local ad logging is on,
                // the error constant otherwise.
                if(AdLog.isEnabled())
                {
                    sMethod.setLogLevel.invokeObject(null, sField.LOG_LEVEL_DEBUG.getInt(null, 1));
                }
                else
                {
                    sMethod.setLogLevel.invokeObject(null, sField.LOG_LEVEL_ERROR.getInt(null, 0));
                }

                result = true;
            }

            return result;
        }

        public static String getSdkVersion()
        {
            // Reads the static VERSION field, with "none" passed as the second argument of
            // getString.
            return sField.VERSION.getString(null, "none");
        }

        public static int getDefaultAdId()
        {
            // Static call with a null target; 0 is passed as the second argument of invokeInt.
            return sMethod.getDefaultAdId.invokeInt(null, 0);
        }
    }

    /**
     * Wraps an SDK MMAd object. The constructor is private, and the only place in this file that
     * builds one is the listener proxy, from the first argument of each callback.
     */
    public static class MillennialAdProxy
    {
        private interface sMethod
        {
            // MMAd
            ReflectionMethod setApid               = new ReflectionMethod(MMAd, "setApid", String.class);
            ReflectionMethod getApid               = new ReflectionMethod(MMAd, "getApid");
            /**
             * Boolean.TYPE matches a primitive boolean parameter; the value passed in
             * setIgnoresDensityScaling is boxed for the call.
             */
            ReflectionMethod setIgnoresDensityScaling = new ReflectionMethod(MMAd, "setIgnoresDensityScaling", Boolean.TYPE);
            ReflectionMethod getIgnoresDensityScaling = new ReflectionMethod(MMAd, "getIgnoresDensityScaling");
            ReflectionMethod setListener           = new ReflectionMethod(MMAd, "setListener", RequestListener);
            ReflectionMethod setMMRequest          = new ReflectionMethod(MMAd, "setMMRequest", MMRequest);
            ReflectionMethod getMMRequest          = new ReflectionMethod(MMAd, "getMMRequest");
        }

        private Object mInstance;

        private MillennialAdProxy(Object mmAd)
        {
            mInstance = mmAd;
        }

        public void setApid(String adPlacementID)
        {
            sMethod.setApid.invokeObject(mInstance, adPlacementID);
        }

        public String getApid()
        {
            return sMethod.getApid.invokeString(mInstance, null);
        }

        public void setIgnoresDensityScaling(boolean ignoresDensityScaling)
        {
            sMethod.setIgnoresDensityScaling.invokeObject(mInstance, ignoresDensityScaling);
        }

        public boolean getIgnoresDensityScaling()
        {
            return sMethod.getIgnoresDensityScaling.invokeBoolean(mInstance, false);
        }

        /**
         * A null listener is forwarded as null. A non-null one is wrapped in a new
         * MillennialRequestListenerProxy on every call, so each call installs a fresh dynamic
         * implementation of RequestListener.
         */
        public void setListener(MillennialRequestListener mmListener)
        {
            Object listener = null;

            if(mmListener != null)
            {
                MillennialRequestListenerProxy mmRequestListenerProxy = new MillennialRequestListenerProxy(mmListener);
                listener                                              = mmRequestListenerProxy.getInterfaceImplementation();
            }

            sMethod.setListener.invokeObject(mInstance, listener);
        }

        public void setMMRequest(MillennialRequestProxy mmRequest)
        {
            // Passes the raw SDK request held by the wrapper; a null wrapper becomes a null
            // argument.
            sMethod.setMMRequest.invokeObject(mInstance, mmRequest != null ? mmRequest.getInstance() : null);
        }

        public MillennialRequestProxy getMMRequest()
        {
            // A new wrapper is built on every call around the returned MMRequest, so two calls
            // give distinct wrappers; compare them with equals, which checks the wrapped object,
            // not with ==.
            Object result = sMethod.getMMRequest.invokeObjectOfType(mInstance, MMRequest, null);
            return result != null ? new MillennialRequestProxy(result) : null;
        }
    }

    /**
     * Wraps an MMRequest. The public constants are ReflectionField handles, not values; callers
     * read them through the handle, for example KEY_AGE.getString(null, ...), to obtain the SDK's
     * own key or value.
     */
    public static class MillennialRequestProxy
    {
        public static final ReflectionField KEY_HEIGHT              = new ReflectionField(MMRequest, "KEY_HEIGHT");
        public static final ReflectionField KEY_WIDTH               = new ReflectionField(MMRequest, "KEY_WIDTH");
        public static final ReflectionField KEY_AGE                 = new ReflectionField(MMRequest, "KEY_AGE");
        public static final ReflectionField KEY_CHILDREN            = new ReflectionField(MMRequest, "KEY_CHILDREN");
        public static final ReflectionField KEY_EDUCATION           = new ReflectionField(MMRequest, "KEY_EDUCATION");
        public static final ReflectionField KEY_ETHNICITY           = new ReflectionField(MMRequest, "KEY_ETHNICITY");
        public static final ReflectionField KEY_GENDER              = new ReflectionField(MMRequest, "KEY_GENDER");
        public static final ReflectionField KEY_INCOME              = new ReflectionField(MMRequest, "KEY_INCOME");
        public static final ReflectionField KEY_KEYWORDS            = new ReflectionField(MMRequest, "KEY_KEYWORDS");
        public static final ReflectionField KEY_MARITAL_STATUS      = new ReflectionField(MMRequest, "KEY_MARITAL_STATUS");
        public static final ReflectionField KEY_POLITICS            = new ReflectionField(MMRequest, "KEY_POLITICS");
        public static final ReflectionField KEY_VENDOR              = new ReflectionField(MMRequest, "KEY_VENDOR");
        public static final ReflectionField KEY_ZIP_CODE            = new ReflectionField(MMRequest, "KEY_ZIP_CODE");

        public static final ReflectionField GENDER_MALE             = new ReflectionField(MMRequest, "GENDER_MALE");
        public static final ReflectionField GENDER_FEMALE           = new ReflectionField(MMRequest, "GENDER_FEMALE");
        public static final ReflectionField GENDER_OTHER            = new ReflectionField(MMRequest, "GENDER_OTHER");

        public static final ReflectionField ETHNICITY_MIDDLE_EASTERN = new ReflectionField(MMRequest, "ETHNICITY_MIDDLE_EASTERN");
        public static final ReflectionField ETHNICITY_ASIAN          = new ReflectionField(MMRequest, "ETHNICITY_ASIAN");
        public static final ReflectionField ETHNICITY_BLACK          = new ReflectionField(MMRequest, "ETHNICITY_BLACK");
        public static final ReflectionField ETHNICITY_HISPANIC       = new ReflectionField(MMRequest, "ETHNICITY_HISPANIC");
        public static final ReflectionField ETHNICITY_INDIAN         = new ReflectionField(MMRequest, "ETHNICITY_INDIAN");
        public static final ReflectionField ETHNICITY_NATIVE_AMERICAN = new ReflectionField(MMRequest, "ETHNICITY_NATIVE_AMERICAN");
        public static final ReflectionField ETHNICITY_PACIFIC_ISLANDER = new ReflectionField(MMRequest, "ETHNICITY_PACIFIC_ISLANDER");
        public static final ReflectionField ETHNICITY_WHITE             = new ReflectionField(MMRequest, "ETHNICITY_WHITE");
        public static final ReflectionField ETHNICITY_OTHER             = new ReflectionField(MMRequest, "ETHNICITY_OTHER");

        public static final ReflectionField MARITAL_SINGLE      = new ReflectionField(MMRequest, "MARITAL_SINGLE");
        public static final ReflectionField MARITAL_MARRIED     = new ReflectionField(MMRequest, "MARITAL_MARRIED");
        public static final ReflectionField MARITAL_DIVORCED    = new ReflectionField(MMRequest, "MARITAL_DIVORCED");
        public static final ReflectionField MARITAL_ENGAGED     = new ReflectionField(MMRequest, "MARITAL_ENGAGED");
        public static final ReflectionField MARITAL_RELATIONSHIP = new ReflectionField(MMRequest, "MARITAL_RELATIONSHIP");
        public static final ReflectionField MARITAL_OTHER       = new ReflectionField(MMRequest, "MARITAL_OTHER");

        public static final ReflectionField EDUCATION_HIGH_SCHOOL = new ReflectionField(MMRequest, "EDUCATION_HIGH_SCHOOL");
        public static final ReflectionField EDUCATION_IN_COLLEGE  = new ReflectionField(MMRequest, "EDUCATION_IN_COLLEGE");
        public static final ReflectionField EDUCATION_SOME_COLLEGE = new ReflectionField(MMRequest, "EDUCATION_SOME_COLLEGE");
        public static final ReflectionField EDUCATION_ASSOCIATES  = new ReflectionField(MMRequest, "EDUCATION_ASSOCIATES");
        public static final ReflectionField EDUCATION_BACHELORS   = new ReflectionField(MMRequest, "EDUCATION_BACHELORS");
        public static final ReflectionField EDUCATION_MASTERS     = new ReflectionField(MMRequest, "EDUCATION_MASTERS");
        public static final ReflectionField EDUCATION_DOCTORATE   = new ReflectionField(MMRequest, "EDUCATION_DOCTORATE");
        public static final ReflectionField EDUCATION_OTHER       = new ReflectionField(MMRequest, "EDUCATION_OTHER");

        /**
         * put takes two String parameters, matching the two-String overload of MMRequest.put
         * exactly.
         */
        private interface sMethod
        {
            ReflectionMethod put                   = new ReflectionMethod(MMRequest, "put", String.class, String.class);
            ReflectionMethod setUserLocation       = new ReflectionMethod(MMRequest, "setUserLocation", Location.class);
            ReflectionMethod getUserLocation       = new ReflectionMethod(MMRequest, "getUserLocation");
            ReflectionMethod setAge                = new ReflectionMethod(MMRequest, "setAge", String.class);
            ReflectionMethod setChildren           = new ReflectionMethod(MMRequest, "setChildren", String.class);
            ReflectionMethod setEducation          = new ReflectionMethod(MMRequest, "setEducation", String.class);
            ReflectionMethod setEthnicity          = new ReflectionMethod(MMRequest, "setEthnicity", String.class);
            ReflectionMethod setGender             = new ReflectionMethod(MMRequest, "setGender", String.class);
            ReflectionMethod setIncome             = new ReflectionMethod(MMRequest, "setIncome", String.class);
            ReflectionMethod setKeywords           = new ReflectionMethod(MMRequest, "setKeywords", String.class);
            ReflectionMethod setMarital            = new ReflectionMethod(MMRequest, "setMarital", String.class);
            ReflectionMethod setPolitics           = new ReflectionMethod(MMRequest, "setPolitics", String.class);
            ReflectionMethod setVendor             = new ReflectionMethod(MMRequest, "setVendor", String.class);
            ReflectionMethod setZip                = new ReflectionMethod(MMRequest, "setZip", String.class);
            ReflectionMethod setMetaValues         = new ReflectionMethod(MMRequest, "setMetaValues", Map.class);
        }

        /**
         * Handle to the no-argument MMRequest constructor.
         */
        private static final ReflectionConstructor sConstructor = new ReflectionConstructor(MMRequest);

        /**
         * Either a freshly built SDK request or one returned by an ad's getMMRequest. It never
         * changes after construction.
         */
        private final Object mInstance;

        public MillennialRequestProxy()
        {
            mInstance = sConstructor.invoke();
        }

        /**
         * Wraps an existing SDK request without creating a new one; getMMRequest uses it.
         */
        private MillennialRequestProxy(Object mmRequest)
        {
            mInstance = mmRequest;
        }

        /**
         * Exposes the raw SDK object so the ad, banner and interstitial proxies can pass it to
         * their setMMRequest methods.
         */
        public Object getInstance()
        {
            return mInstance;
        }

        /**
         * Two wrappers are equal only when both hold the same non-null SDK object by reference. If
         * mInstance is null, the wrapper is not even equal to itself. Example: two getMMRequest
         * calls on one ad return distinct wrappers around one request, and they compare equal.
         */
        @Override
        public boolean equals(Object object)
        {
            boolean result = false;

            if(object != null && object instanceof MillennialRequestProxy)
            {
                MillennialRequestProxy other = (MillennialRequestProxy)object;
                Object otherObject = other.mInstance;

                if(otherObject != null && mInstance != null)
                {
                    result = otherObject == mInstance;
                }
            }

            return result;
        }

        public MillennialRequestProxy put(String key, String value)
        {
            // The SDK's return value is discarded and this wrapper is returned, so calls chain:
            // new MillennialRequestProxy().put(k1, v1).put(k2, v2).
            sMethod.put.invokeObjectOfType(mInstance, MMRequest, null, key, value);
            return this;
        }

        /**
         * Invoked with a null target, so it calls a static MMRequest method and is not tied to any
         * wrapper's request; the same applies to getUserLocation.
         */
        public static void setUserLocation(Location location)
        {
            sMethod.setUserLocation.invokeObject(null, location);
        }

        public static Location getUserLocation()
        {
            return sMethod.getUserLocation.invokeObjectOfType(null, Location.class, null);
        }

        /**
         * This setter and those after it each forward one string unchanged to the same-named
         * MMRequest method on the wrapped request. Unlike put, they return nothing.
         */
        public void setAge(String value)
        {
            sMethod.setAge.invokeObject(mInstance, value);
        }

        public void setChildren(String value)
        {
            sMethod.setChildren.invokeObject(mInstance, value);
        }

        public void setEducation(String value)
        {
            sMethod.setEducation.invokeObject(mInstance, value);
        }

        public void setEthnicity(String value)
        {
            sMethod.setEthnicity.invokeObject(mInstance, value);
        }

        public void setGender(String value)
        {
            sMethod.setGender.invokeObject(mInstance, value);
        }

        public void setIncome(String value)
        {
            sMethod.setIncome.invokeObject(mInstance, value);
        }

        public void setKeywords(String value)
        {
            sMethod.setKeywords.invokeObject(mInstance, value);
        }

        public void setMarital(String value)
        {
            sMethod.setMarital.invokeObject(mInstance, value);
        }

        public void setPolitics(String value)
        {
            sMethod.setPolitics.invokeObject(mInstance, value);
        }

        public void setVendor(String value)
        {
            sMethod.setVendor.invokeObject(mInstance, value);
        }

        public void setZip(String value)
        {
            sMethod.setZip.invokeObject(mInstance, value);
        }

        /**
         * The lookup uses Map.class, so it matches a parameter declared as Map; the caller's map
         * object is passed as is.
         */
        public void setMetaValues(Map<String, String> metaMap)
        {
            sMethod.setMetaValues.invokeObject(mInstance, metaMap);
        }
    }

    /**
     * Wraps an MMAdView built from a Context. Configuration goes through the reflective setters,
     * and getView hands the same object back as an Android View so it can be placed in a layout.
     */
    public static class MillennialAdViewProxy
    {
        private interface sMethod
        {
            // MMAdView
            ReflectionMethod setListener           = new ReflectionMethod(MMAdView, "setListener", RequestListener);
            ReflectionMethod setApid               = new ReflectionMethod(MMAdView, "setApid", String.class);
            /**
             * Integer.TYPE matches a primitive int parameter; the int passed to setId is boxed for
             * the varargs call.
             */
            ReflectionMethod setId                 = new ReflectionMethod(MMAdView, "setId", Integer.TYPE);
            ReflectionMethod setMMRequest          = new ReflectionMethod(MMAdView, "setMMRequest", MMRequest);
            ReflectionMethod getAd                 = new ReflectionMethod(MMAdView, "getAd");
            ReflectionMethod setWidth              = new ReflectionMethod(MMAdView, "setWidth", Integer.TYPE);
            ReflectionMethod setHeight             = new ReflectionMethod(MMAdView, "setHeight", Integer.TYPE);
            /**
             * Called reflectively on MMAdView instead of on the View returned by getView, so the
             * lookup is bound to that class and to ViewGroup.LayoutParams.
             */
            ReflectionMethod setLayoutParams       = new ReflectionMethod(MMAdView, "setLayoutParams", ViewGroup.LayoutParams.class);
        }

        /**
         * Handle to the MMAdView constructor that takes a single Context.
         */
        private static final ReflectionConstructor sConstructor = new ReflectionConstructor(MMAdView, Context.class);

        private Object mInstance;

        public MillennialAdViewProxy(Context context)
        {
            mInstance = sConstructor.invoke(context);
        }

        /**
         * Same wrapping as MillennialAdProxy.setListener: null clears, and non-null installs a new
         * dynamic RequestListener.
         */
        public void setListener(MillennialRequestListener millennialRequestListener)
        {
            Object instance = null;

            if(millennialRequestListener != null)
            {
                MillennialRequestListenerProxy mmRequestListenerProxy = new MillennialRequestListenerProxy(millennialRequestListener);
                instance                                              = mmRequestListenerProxy.getInterfaceImplementation();
            }

            sMethod.setListener.invokeObject(mInstance, instance);
        }

        public void setApid(String adPlacementID)
        {
            sMethod.setApid.invokeObject(mInstance, adPlacementID);
        }

        public void setId(int adId)
        {
            sMethod.setId.invokeObject(mInstance, adId);
        }

        public void setMMRequest(MillennialRequestProxy mmRequest)
        {
            sMethod.setMMRequest.invokeObject(mInstance, mmRequest != null ? mmRequest.getInstance() : null);
        }

        /**
         * The SDK call's return value is discarded. Within this file, the listener installed by
         * setListener is the only path back to the caller.
         */
        public void getAd()
        {
            sMethod.getAd.invokeObject(mInstance);
        }

        public void setWidth(int width)
        {
            sMethod.setWidth.invokeObject(mInstance, width);
        }

        public void setHeight(int height)
        {
            sMethod.setHeight.invokeObject(mInstance, height);
        }

        public void setLayoutParams(ViewGroup.LayoutParams layoutParams)
        {
            sMethod.setLayoutParams.invokeObject(mInstance, layoutParams);
        }

        /**
         * Returns the wrapped SDK object through a plain cast to View; no reflection is involved.
         */
        public View getView()
        {
            return (View)mInstance;
        }
    }

    /**
     * Wraps an MMInterstitial built from a Context. fetch and display are separate SDK calls, and
     * isAdAvailable lets a caller check between them. The wrapper keeps no state beyond the SDK
     * object.
     */
    public static class MillennialInterstitialProxy
    {
        private interface sMethod
        {
            // MMInterstitial
            ReflectionMethod setListener           = new ReflectionMethod(MMInterstitial, "setListener", RequestListener);
            ReflectionMethod setApid               = new ReflectionMethod(MMInterstitial, "setApid", String.class);
            ReflectionMethod setMMRequest          = new ReflectionMethod(MMInterstitial, "setMMRequest", MMRequest);
            ReflectionMethod isAdAvailable         = new ReflectionMethod(MMInterstitial, "isAdAvailable");
            ReflectionMethod fetch                 = new ReflectionMethod(MMInterstitial, "fetch");
            ReflectionMethod display               = new ReflectionMethod(MMInterstitial, "display");
        }

        private static final ReflectionConstructor sConstructor = new ReflectionConstructor(MMInterstitial, Context.class);

        private Object mInstance;

        public MillennialInterstitialProxy(Context context)
        {
            mInstance = sConstructor.invoke(context);
        }

        public void setListener(MillennialRequestListener millennialRequestListener)
        {
            Object instance = null;

            if(millennialRequestListener != null)
            {
                MillennialRequestListenerProxy mmRequestListenerProxy = new MillennialRequestListenerProxy(millennialRequestListener);
                instance                                              = mmRequestListenerProxy.getInterfaceImplementation();
            }

            sMethod.setListener.invokeObject(mInstance, instance);
        }

        public void setApid(String adPlacementID)
        {
            sMethod.setApid.invokeObject(mInstance, adPlacementID);
        }

        public void setMMRequest(MillennialRequestProxy mmRequest)
        {
            sMethod.setMMRequest.invokeObject(mInstance, mmRequest != null ? mmRequest.getInstance() : null);
        }

        public boolean isAdAvailable()
        {
            // false is passed as the second argument of invokeBoolean.
            return sMethod.isAdAvailable.invokeBoolean(mInstance, false);
        }

        public void fetch()
        {
            sMethod.fetch.invokeObject(mInstance);
        }

        public void display()
        {
            sMethod.display.invokeObject(mInstance);
        }
    }

    /**
     * Passes the SDK's RequestListener interface to the ReflectionInterfaceProxy base. The object
     * returned by getInterfaceImplementation implements that interface, and calls made on it
     * arrive in invoke below.
     */
    private static class MillennialRequestListenerProxy extends ReflectionInterfaceProxy
    {
        /**
         * Each constant is spelled exactly like an SDK callback method, because isMethod compares
         * name() with the invoked method's name. Renaming a constant silently sends that callback
         * to the logging branch.
         */
        private enum RequestListenerMethod
        {
            MMAdOverlayLaunched,
            MMAdOverlayClosed,
            MMAdRequestIsCaching,
            requestCompleted,
            requestFailed,
            onSingleTap;

            public boolean isMethod(String method)
            {
                return name().equals(method);
            }
        }

        /**
         * The setListener methods only build this proxy for non-null listeners, but invoke still
         * guards against null.
         */
        private final MillennialRequestListener mRequestListener;

        public MillennialRequestListenerProxy(MillennialRequestListener requestListener)
        {
            super(RequestListener);
            mRequestListener = requestListener;
        }

        /**
         * Returns null for every call, including names with no branch, which are only logged. When
         * mRequestListener is null, nothing is dispatched.
         */
        @Override
        public Object invoke(Object object, Method method, Object[] args) throws Throwable
        {
            if(mRequestListener != null)
            {
                // The first argument is taken as an MMAd, with null passed as the default, and
                // wrapped before the name is checked. A new wrapper is built for every callback,
                // including unmatched ones.
                MillennialAdProxy mmAd = new MillennialAdProxy(getArgOfType(args, 0, MMAd, null));

                // Dispatch is by method name only, not by parameter types, so any SDK overloads
                // sharing a name would land in the same branch.
                String methodName = method.getName();
                if(RequestListenerMethod.MMAdOverlayLaunched.isMethod(methodName))
                {
                    mRequestListener.MMAdOverlayLaunched(mmAd);
                }
                else if(RequestListenerMethod.MMAdOverlayClosed.isMethod(methodName))
                {
                    mRequestListener.MMAdOverlayClosed(mmAd);
                }
                else if(RequestListenerMethod.MMAdRequestIsCaching.isMethod(methodName))
                {
                    mRequestListener.MMAdRequestIsCaching(mmAd);
                }
                else if(RequestListenerMethod.requestCompleted.isMethod(methodName))
                {
                    mRequestListener.requestCompleted(mmAd);
                }
                else if(RequestListenerMethod.requestFailed.isMethod(methodName))
                {
                    // requestFailed is the one callback with a second argument. For args {ad,
                    // error}, index 0 becomes the wrapped ad and index 1 is read as an Exception,
                    // with null passed as the default.
                    mRequestListener.requestFailed(mmAd, getArgOfType(args, 1, Exception.class, null));
                }
                else if(RequestListenerMethod.onSingleTap.isMethod(methodName))
                {
                    mRequestListener.onSingleTap(mmAd);
                }
                else
                {
                    // Callbacks with no matching constant are reported at info level with their
                    // name, under LOG_TAG.
                    AdLog.i(LOG_TAG, "Millennial callback: "+methodName);
                }
            }

            return null;
        }
    }

    /**
     * Typed callbacks for host code. Each method receives a new MillennialAdProxy built from the
     * SDK's ad argument, and requestFailed also receives the exception read from the second
     * argument.
     */
    public interface MillennialRequestListener
    {
        public void MMAdOverlayLaunched(MillennialProxy.MillennialAdProxy mmAd);
        public void MMAdOverlayClosed(MillennialProxy.MillennialAdProxy mmAd);
        public void MMAdRequestIsCaching(MillennialProxy.MillennialAdProxy mmAd);
        public void requestCompleted(MillennialProxy.MillennialAdProxy mmAd);
        public void requestFailed(MillennialProxy.MillennialAdProxy mmAd, Exception e);
        public void onSingleTap(MillennialProxy.MillennialAdProxy mmAd);
    }
}
