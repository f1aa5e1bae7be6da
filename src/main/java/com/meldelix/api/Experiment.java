package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.util.ClientIdUtil;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.gson.Gson;
import com.meldelix.gson.annotations.SerializedName;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A/B testing experiments
 *
 */
public enum Experiment {
    /**
     * Instance
     */
    INSTANCE;

    /**
     * Date types
     */
    public enum DateType {
        /**
         * The declaration order matters, because getDate(String) maps "0", "1" and "2" onto these
         * constants in this order.
         */
        TARGET,
        START,
        LAST_CHANGE
    }

    /**
     * Interface for generic returns from parsing experiments responses
     *
     * @param <Response> Response type
     */
    public interface ExperimentHandler<Response> {
        /**
         * Parse response from experiments
         *
         * @param data Response from experiments
         */
        void onResponse(final Response data);
    }

    /**
     * Log tag
     */
    private static final String LOG_TAG = Experiment.class.getSimpleName();

    /**
     * DAPI Methods
     */
    private static final String EXPERIMENT_GET = "Experiment.get";
    /**
     * These method names are sent to DAPI exactly as they appear here.
     */
    private static final String EXPERIMENT_GETMULTI = "Experiment.getMulti";
    private static final String EXPERIMENT_GETDATE = "Experiment.getDate";
    private static final String EXPERIMENT_LOGANDGET = "Experiment.logAndGet";
    private static final String EXPERIMENT_LOGGOAL = "Experiment.logGoal";
    private static final String EXPERIMENT_GETMETA = "Experiment.getMetadata";
    private static final String EXPERIMENT_EXISTS = "Experiment.exists";

    /**
     * DAPI Client
     */
    private ExperimentDapiClient mClient;

    /**
     * Whether the class has been initialized
     */
    private boolean mIsInitialized = false;

    /**
     * Client Id
     */
    private String mClientId;

    /**
     * Base experiment model, holds client info
     */
    public static class ExpModelBase {
        /**
         * Client Id
         */
        @SerializedName("clientId")
        private final String mClientId;

        /**
         * Meldelix Id
         */
        @SerializedName("zid")
        private String mZid;

        /**
         * Override for AppId
         */
        @SerializedName("overrideAppId")
        private String mOverrideAppId;

        /**
         * Override SNID
         */
        @SerializedName("overrideSnid")
        private String mOverrideSnid;

        /**
         * Override for lookup AppId
         */
        @SerializedName("overrideLookupAppId")
        private String mOverrideLookupAppId;

        /**
         * Partition Id
         */
        @SerializedName("partitionId")
        private String mPartitionId;

        /**
         * Constructor with required parameters
         *
         * @param clientId Client Id
         */
        public ExpModelBase(final String clientId) {
            this(clientId, null);
        }

        /**
         * Constructor with required parameters
         *
         * @param clientId Client Id
         * @param zid      Meldelix Id
         */
        public ExpModelBase(final String clientId, final String zid) {
            // The client id is fixed for the life of the model, but the zid can still be replaced
            // later by setZid or optionalArgsFromMap.
            mClientId = clientId;
            mZid = zid;
        }

        /**
         * Get Client Id
         *
         * @return Client Id
         */
        public String getClientId() {
            return mClientId;
        }

        /**
         * Get Zid
         *
         * @return Zid
         */
        public String getZid() {
            return mZid;
        }
        /**
         * Set Zid
         *
         * @param z Zid
         */
        public void setZid(String z) {
            mZid = z;
        }

        /**
         * Get override appId
         *
         * @return override AppId
         */
        public String getOverrideAppId() {
            return mOverrideAppId;
        }

        /**
         * Set override AppId
         *
         * @param overrideAppId override AppId
         */
        public void setOverrideAppId(final String overrideAppId) {
            mOverrideAppId = overrideAppId;
        }

        /**
         * Get override SNID
         *
         * @return override SNID
         */
        public String getOverrideSnid() {
            return mOverrideSnid;
        }

        /**
         * Set override SNID
         *
         * @param overrideSnid override SNID
         */
        public void setOverrideSnid(final String overrideSnid) {
            mOverrideSnid = overrideSnid;
        }

        /**
         * Get override lookup AppId
         *
         * @return override lookup AppId
         */
        public String getOverrideLookupAppId() {
            return mOverrideLookupAppId;
        }

        /**
         * Set override lookup AppId
         *
         * @param overrideLookupAppId override lookup AppId
         */
        public void setOverrideLookupAppId(final String overrideLookupAppId) {
            mOverrideLookupAppId = overrideLookupAppId;
        }

        /**
         * Get override PartitionId
         *
         * @return override PartitionId
         */
        public String getPartitionId() {
            return mPartitionId;
        }

        /**
         * Set override PartitionId
         *
         * @param partitionId override PartitionId
         */
        public void setPartitionId(final String partitionId) {
            mPartitionId = partitionId;
        }

        /**
         * Set optional parameters from map
         *
         * @param args : optional args
         */
        public void optionalArgsFromMap(final Map<String, String> args) {
            // A null or empty map changes nothing. A non-empty map sets all five fields, so any
            // key it lacks becomes null. That includes a zid given to the constructor, for example
            // a map holding only "partitionId" clears the zid.
            if (args != null && !args.isEmpty()) {
                setZid(args.get("zid"));
                setPartitionId(args.get("partitionId"));
                setOverrideLookupAppId(args.get("overrideLookupAppId"));
                setOverrideAppId(args.get("overrideAppId"));
                setOverrideSnid(args.get("overrideSnid"));
            }
        }

        /**
         * Convert class to JSON for DAPI call
         *
         * @return Class as JSON
         */
        protected String toJSON() {
            // Serializes this object's fields and its subclass fields under their @SerializedName
            // names. With default Gson settings, null fields are left out of the JSON.
            return new Gson().toJson(this);
        }
    }

    /**
     * Experiment model, which extends base experiment model
     */
    public static class ExperimentModel extends ExpModelBase {
        /**
         * Experiment Name
         */
        @SerializedName("experimentName")
        private final String mName;

        /**
         * Experiment Version
         */
        @SerializedName("experimentVer")
        private String mVersion;

        /**
         * Goal name
         */
        @SerializedName("goal")
        private String mGoal;

        /**
         * Goal value
         */
        @SerializedName("value")
        private String mValue;

        /**
         * Date Type. Can be Target, Start, or LastChange
         */
        @SerializedName("type")
        private String mType;

        /**
         * Main constructor with required parameters
         * Other constructors delegate through here
         *
         * @param clientId       Client Id
         * @param zId            ZId
         * @param experimentName Experiment Name
         */
        public ExperimentModel(final String clientId, final String zId, final String experimentName) {
            super(clientId, zId);
            mName = experimentName;
        }

        /**
         * Constructor with required parameters and goal
         *
         * @param clientId       Client Id
         * @param zId            ZId
         * @param experimentName Experiment Name
         * @param goal           Goal name
         * @param value          Goal value.
         */
        public ExperimentModel(final String clientId, final String zId, final String experimentName,
                               final String goal, final String value) {
            this(clientId, zId, experimentName);
            mGoal = goal;
            mValue = value;
        }

        /**
         * Constructor with required parameters
         *
         * @param clientId       Client Id
         * @param experimentName Experiment Name
         */
        public ExperimentModel(final String clientId, final String experimentName) {
            this(clientId, null, experimentName);
        }

        /**
         * Constructor with required parameters
         *
         * @param clientId       Client Id
         * @param experimentName Experiment Name
         * @param type           Date Type. Can be Target, Start, or LastChange
         */
        public ExperimentModel(final String clientId, final String experimentName, final DateType type) {
            this(clientId, null, experimentName);
            // The enum constant name is sent as is, for example "LAST_CHANGE". A null type would
            // throw; getString only passes a non-null one.
            mType = type.toString();
        }

        /**
         * Set Experiment Version
         *
         * @param experimentVersion Experiment Version
         */
        public void setExperimentVersion(final String experimentVersion) {
            mVersion = experimentVersion;
        }

        /**
         * Get name
         *
         * @return name
         */
        public String getName() {
            return mName;
        }

        /**
         * Get version
         *
         * @return version
         */
        public String getVersion() {
            return mVersion;
        }

        /**
         * Get goal
         *
         * @return goal
         */
        public String getGoal() {
            return mGoal;
        }

        /**
         * Get value
         *
         * @return value
         */
        public String getValue() {
            return mValue;
        }

        /**
         * Get type
         *
         * @return type
         */
        public String getType() {
            return mType;
        }
    }

    /**
     * Model for Experiment.getMulti methods
     */
    public static class MultiExpModel extends ExpModelBase {
        /**
         * String constants
         */
        private static final String EXPERIMENT_NAME = "experimentName";
        private static final String EXPERIMENT_VERSION = "experimentVersion";

        /**
         * Experiment comparator
         */
        private static final Comparator<Map<String, Object>> EXP_COMPARATOR = new Comparator<Map<String, Object>>() {
            // Orders the experiments TreeSet by name, then by version. Two entries with the same
            // name and the same version, or the same name and no version, compare as 0, so the set
            // keeps only the first of them.
            @Override
            public int compare(final Map<String, Object> lhs, final Map<String, Object> rhs) {
                // The casts assume the keys written by addExperiment: a String name and an
                // autoboxed Integer version. A null name throws a NullPointerException here, which
                // is why addExperiment rejects one.
                String lhsName = (String) lhs.get(EXPERIMENT_NAME);
                String rhsName = (String) rhs.get(EXPERIMENT_NAME);
                int cmpResult = lhsName.compareTo(rhsName);
                if (cmpResult == 0) {
                    // Read the version only when the names tie. Absent keys come back as null and
                    // are handled below.
                    Integer lhsVersion = (Integer) lhs.get(EXPERIMENT_VERSION);
                    Integer rhsVersion = (Integer) rhs.get(EXPERIMENT_VERSION);
                    if (lhsVersion != null) {
                        if (rhsVersion != null) {
                            cmpResult = lhsVersion.compareTo(rhsVersion);
                        } else {
                            // An entry with a version sorts before a same-name entry without one.
                            // For example, ("a", 2) comes before ("a", none).
                            cmpResult = -1;
                        }
                    } else {
                        // Two versionless entries with the same name are equal, so the second one
                        // is dropped as a duplicate.
                        cmpResult = rhsVersion == null ? 0 : 1;
                    }
                }
                return cmpResult;
            }
        };

        /**
         * Collection of experiments
         */
        @SerializedName("experiments")
        private final Collection<Map<String, Object>> mExperiments = new TreeSet<Map<String, Object>>(EXP_COMPARATOR);

        /**
         * Constructs MultiExpModel with required parameters.
         *
         * @param clientId ClientId
         */
        public MultiExpModel(final String clientId) {
            super(clientId);
        }

        /**
         * Add experiment with given parameters. No version will be sent.
         *
         * @param name Name of experiment to add
         * @return Map of experiment properties
         */
        public Map<String, Object> addExperiment(final String name) {
            return addExperiment(name, 0);
        }

        /**
         * Add experiment with given parameters.
         *
         * @param name    Name of experiment to add
         * @param version Version of experiment to add. If <= 0, no version is sent.
         * @return Map of experiment properties
         */
        public Map<String, Object> addExperiment(final String name, final int version) {
            // A null name would fail inside the comparator on the first comparison, so it is
            // rejected here with a clearer message.
            if (name == null) {
                throw new IllegalArgumentException("Name should not be null");
            }
            // These literal keys must stay the same as EXPERIMENT_NAME and EXPERIMENT_VERSION. The
            // comparator reads the entries back by those constants.
            Map<String, Object> expData = new HashMap<String, Object>();
            expData.put("experimentName", name);
            // A version of 0 or below leaves the key out entirely; it is not sent as 0. For
            // example, addExperiment("a") and addExperiment("a", -3) produce the same entry.
            if (version > 0) {
                expData.put("experimentVersion", version);
            }
            // If an equal entry is already in the set, add leaves the set unchanged, but the new
            // map is still returned. Changing the name or version of an entry that is already in
            // the set would break the TreeSet's ordering.
            mExperiments.add(expData);
            return expData;
        }
    }

    /**
     * Generic class for handling responses from experiment calls.
     * <p/>
     * Makes sure that errors, empty data or both return a default response.
     *
     * @param <Response> Response type for this listener
     */
    private abstract static class ExperimentsResponseListener<Response>
            implements ResponseListener<DAPIResponse> {
        /**
         * Experiment listener
         */
        private final ExperimentHandler<Response> mExpListener;

        /**
         * Constructor to create an experiment listener which deserializes the response.
         *
         * @param expListener Response handler
         */
        ExperimentsResponseListener(final ExperimentHandler<Response> expListener) {
            mExpListener = expListener;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onSuccess(final int responseCode, final Header[] responseHeaders,
                                    final DAPIResponse content) {
            // Exactly one handler callback is made per response: the parsed value, or the default
            // when the call failed or returned no data. parse can therefore rely on getData()
            // being non-null.
            if (content.isSuccess() && content.getData() != null) {
                mExpListener.onResponse(parse(content));
                Log.i(LOG_TAG, "Operation success: " + responseCode + ", " + content.getData());
            } else {
                mExpListener.onResponse(defaultVal());
                Log.w(LOG_TAG, "DAPI failure or content empty - msg: " + content.getMsg() + ", data: "
                        + content.getData());
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onError(final int errorCode, final String errorMessage,
                                  final DAPIResponse content) {
            Log.w(LOG_TAG, "Variant operation error: " + errorCode + ", " + errorMessage);
            // The error path ignores content and always reports the type's default, so the handler
            // cannot tell an error apart from an empty result.
            mExpListener.onResponse(defaultVal());
        }

        /**
         * Return a default value for this type when data is empty or error in response.
         *
         * @return Default value
         */
        protected abstract Response defaultVal();

        /**
         * Parse responses from experiment calls
         *
         * @param data Response data. Guaranteed non-null.
         * @return Parsed response
         */
        protected abstract Response parse(final DAPIResponse data);
    }

    /**
     * Listener for Boolean-type operation responses from DAPI server
     */
    private static final class BoolExpResponseListener extends ExperimentsResponseListener<Boolean> {
        /**
         * Super class constructor
         *
         * @param expListener : Response handler
         */
        BoolExpResponseListener(final ExperimentHandler<Boolean> expListener) {
            super(expListener);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Boolean defaultVal() {
            // Errors, empty data and parse failures all surface as false. For logGoal and exists
            // this means false does not prove the server said no.
            return Boolean.FALSE;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Boolean parse(final DAPIResponse data) {
            final Boolean result;
            try {
                result = data.getDataBoolean();
            } catch (final JSONException e) {
                Log.w(LOG_TAG, "Error parsing response. Default value will be returned: ", e);
                // A malformed boolean in the data is reported to the handler as the default rather
                // than thrown.
                return defaultVal();
            }
            return result;
        }
    }

    /**
     * Experiment dapi client
     */
    private class ExperimentDapiClient extends DAPIClient {
        /**
         * Legacy elements
         */
        private String mLegacyAppId = null;
        private SNID mLegacySnId = null;
        private String mLegacyZid = null;
        private String mLegacyAppSecret = null;
        private String mLegacyUserId = null;
        private String mLegacySessionToken = null;

        /**
         * Whether in legacy mode
         */
        private boolean mIsLegacy;
        private boolean mIsLegacyAppAuth;

        /**
         * Default constructor of DAPIClient
         *
         * @param context : Application context
         * @param snId    : SNID
         */
        public ExperimentDapiClient(final Context context, final SNID snId) {
            super(context, snId);
            mIsLegacy = false;
        }

        /**
         * Use this constructor when you want to call DAPI in app auth mode
         *
         * @param context   Application context
         * @param appId     AppId
         * @param snid      SNID
         * @param zid       Zid
         * @param appSecret AppSecret
         */
        public ExperimentDapiClient(final Context context, final String appId, final SNID snid,
                                    final String zid, final String appSecret) {
            super(context, snid);
            mIsLegacy = true;
            mIsLegacyAppAuth = true;
            mLegacyAppId = appId;
            mLegacySnId = snid;
            mLegacyZid = zid;
            mLegacyAppSecret = appSecret;
        }

        /**
         * Use this constructor when you want to call DAPI in client auth mode
         *
         * @param context      Application context
         * @param appId        AppId
         * @param snid         SNID
         * @param zid          Zid
         * @param userId       UserId
         * @param sessionToken Session Token
         */
        public ExperimentDapiClient(final Context context, final String appId, final SNID snid,
                                    final String zid, final String userId, final String sessionToken) {
            super(context, snid);
            mIsLegacy = true;
            mIsLegacyAppAuth = false;
            mLegacyAppId = appId;
            mLegacySnId = snid;
            mLegacyZid = zid;
            mLegacyUserId = userId;
            mLegacySessionToken = sessionToken;
        }

        /**
         * Set legacy params in legacy request mode
         *
         * @param appId        App Id
         * @param snid         SNID
         * @param zid          Zid
         * @param appSecret    App secret
         * @param userId       User Id
         * @param sessionToken Session Token
         */
        public void setLegacyElements(final String appId, final SNID snid, final String zid,
                                      final String appSecret, final String userId, final String sessionToken) {
            mLegacyAppId = appId;
            mLegacySnId = snid;
            mLegacyZid = zid;
            mLegacyAppSecret = appSecret;
            mLegacyUserId = userId;
            mLegacySessionToken = sessionToken;
        }

        /**
         * Set whether in legacy mode for this method
         *
         * @param isLegacy Whether or not in legacy mode
         */
        public void setIsLegacy(final boolean isLegacy) {
            mIsLegacy = isLegacy;
        }

        /**
         * Set whether auth is app-based
         *
         * @param isLegacyAppAuth Whether or not in legacy app auth mode
         */
        public void setIsLegacyAppAuth(final boolean isLegacyAppAuth) {
            mIsLegacyAppAuth = isLegacyAppAuth;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void call(final String method, final String params,
                         final ResponseListener<DAPIResponse> listener) {
            // If we're in legacy mode, then create the proper request, and add it
            if (mIsLegacy) {
                DAPIRequest request;
                // App auth signs with the app secret, while client auth uses the session token and
                // user id. Both build the request directly and queue it, bypassing super.call.
                if (mIsLegacyAppAuth) {
                    request = new DAPIRequest(getUrl(), method, params, mLegacyAppId, mLegacySnId,
                            mLegacyAppSecret, listener);
                } else {
                    request = new DAPIRequest(getUrl(), method, params, mLegacyAppId, mLegacySnId,
                            mLegacySessionToken, mLegacyUserId, listener);
                }
                addRequestToQueue(request);
            } else {
                // Otherwise use the default DAPI call
                super.call(method, params, listener);
            }
        }

        /**
         * Gets the zid, whether legacy or not
         *
         * @return Zid
         */
        public String getZid() {
            // A legacy zid, once set, always takes precedence, even after a later non-legacy init
            // switches the request mode back. This is because setIsLegacy does not clear it.
            if (mLegacyZid == null) {
                UserSession session = getUserSession();
                // Without a legacy zid or a user session, the zid is null and it is simply left
                // out of the request.
                if (session != null) {
                    return session.mZid;
                }
            }
            return mLegacyZid;
        }
    }

    /**
     * Initialize Experiment instance in non-legacy mode, using the client id of this device
     *
     * @param context  : Application context
     * @param snid     : Current SNID
     */
    public void init(final Context context, final SNID snid) {
        if (context != null) {
            if (mClient == null) {
                // The application context is kept rather than the caller's context, so a
                // long-lived singleton does not hold on to an Activity.
                mClient = new ExperimentDapiClient(context.getApplicationContext(), snid);
            } else {
                // Re-initializing reuses the existing client. It only switches the SNID and turns
                // legacy mode off; any legacy values already stored stay in place.
                mClient.setSocialNetworkId(snid);
                mClient.setIsLegacy(false);
            }

            // Only the non-legacy init sets the client id. A legacy init leaves it as it was,
            // which is null if this init never ran.
            mClientId = ClientIdUtil.getClientId(context);

            // Set only after the client exists, because every public call relies on this flag to
            // mean that mClient is non-null.
            mIsInitialized = true;
        } else {
            Log.e(LOG_TAG, "Cannot init experiment manager, context is null");
        }
    }

    /**
     * Initialize Experiment instance in legacy app auth mode, where you specify the appSecret.
     *
     * @param context    : Application context
     * @param snid       : Current SNID
     * @param appSecret  : Game's app secret
     * @param appId      : Game's app id
     * @param zid        : Current user's zid
     */
    @Deprecated
    public void init(final Context context,
                     final String appId,
                     final SNID snid,
                     final String zid,
                     final String appSecret) {
        if (context != null) {
            if (mClient == null) {
                mClient = new ExperimentDapiClient(context.getApplicationContext(), appId, snid, zid, appSecret);
            } else {
                // Passing null for the user id and session token clears any client-auth values
                // left by an earlier setup.
                mClient.setLegacyElements(appId, snid, zid, appSecret, null, null);
                mClient.setIsLegacy(true);
                mClient.setIsLegacyAppAuth(true);
            }

            // No client id is read in this mode. Requests carry whatever mClientId already holds.
            mIsInitialized = true;
        } else {
            Log.e(LOG_TAG, "Cannot init experiment manager, context is null");
        }
    }

    /**
     * Call an experiments operation from DAPI
     *
     * @param operation  Operation to call
     * @param savant     Experiment name
     * @param ver        Version. If not positive, no version is sent.
     * @param optArgs    Optional arguments
     * @param expListner Response handler
     */
    private void get(final String operation, final String savant, final int ver,
                     final Map<String, String> optArgs,
                     final ExperimentHandler<Integer> expListner) {
        // If we're initialized, then make the call, otherwise give a 0 response
        if (mIsInitialized) {
            //Prepare data for the operation
            final ExperimentModel exper = new ExperimentModel(mClientId, mClient.getZid(), savant);
            // Optional args are applied after the constructor, so a non-empty map can replace the
            // client's zid, including replacing it with null.
            exper.optionalArgsFromMap(optArgs);

            // The version is sent as a string and only when positive; 0 and negative values send
            // no version.
            if (ver > 0) {
                exper.setExperimentVersion(String.valueOf(ver));
            }

            // Make the DAPI call
            mClient.call(operation, exper.toJSON(),
                    new ExperimentsResponseListener<Integer>(expListner) {
                        @Override
                        protected Integer defaultVal() {
                            return 0;
                        }

                        @Override
                        protected Integer parse(final DAPIResponse data) {
                            final Integer result;
                            try {
                                result = data.getDataInt();
                            } catch (final JSONException e) {
                                return defaultVal();
                            }
                            return result;
                        }
                    });
        } else {
            // Without init the handler is called at once, on the caller's thread, with 0. This is
            // the same value an error or unparseable result produces.
            expListner.onResponse(0);
        }
    }

    /**
     * Call an experiments operation from DAPI that returns a string
     *
     * @param operation   Operation to call
     * @param savant      Experiment name
     * @param dateType    : DateType for operations that need it (can also be null)
     * @param optArgs     Optional arguments
     * @param expListener Response handler
     */
    private void getString(final String operation, final String savant, final DateType dateType,
                           final Map<String, String> optArgs, final ExperimentHandler<String> expListener) {

        // If we're initialized, then make the call, otherwise give null response
        if (mIsInitialized) {
            // Prepare data for the operation
            final ExpModelBase exper;
            // When no date type is given, the model carries no "type" field at all.
            if (dateType != null) {
                // This model gets no zid from the client, unlike get, exists and logGoal. A zid is
                // only sent here if optArgs provides one.
                exper = new ExperimentModel(mClientId, savant, dateType);
            } else {
                exper = new ExperimentModel(mClientId, savant);
            }
            exper.optionalArgsFromMap(optArgs);

            // Make the call
            mClient.call(operation, exper.toJSON(),
                    new ExperimentsResponseListener<String>(expListener) {
                        @Override
                        protected String defaultVal() {
                            return null;
                        }

                        @Override
                        protected String parse(final DAPIResponse data) {
                            // Handle keyed lists by weeding out brackets, quotes and commas
                            final String toRemove = "[\\[\",\"\\]]";
                            // The character class removes every '[', '"', ',' and ']' anywhere in
                            // the data, including inside values. For example, ["a","b"] becomes
                            // ab.
                            return data.getData().replaceAll(toRemove, "");
                        }
                    });
        } else {
            // Without init the handler gets null at once. This matches the default for errors and
            // empty data.
            expListener.onResponse(null);
        }
    }

    /**
     * Check whether the experiment exists
     *
     * @param savant      Experiment name
     * @param expListener Response handler
     */
    public void exists(final String savant, final ExperimentHandler<Boolean> expListener) {
        exists(savant, null, expListener);
    }

    /**
     * Check whether the experiment exists
     *
     * @param savant      Experiment name
     * @param optArgs     Optional arguments
     * @param expListener Response handler
     */
    public void exists(final String savant, final Map<String, String> optArgs,
                       final ExperimentHandler<Boolean> expListener) {
        if (mIsInitialized) {
            // Prepare experiment model
            final ExpModelBase expModel = new ExperimentModel(mClientId, mClient.getZid(), savant);
            expModel.optionalArgsFromMap(optArgs);

            // Make call
            mClient.call(EXPERIMENT_EXISTS, expModel.toJSON(),
                    new BoolExpResponseListener(expListener));
        } else {
            // Without init the handler is called synchronously with false.
            expListener.onResponse(false);
        }
    }

    /**
     * Get the experiment's metadata
     *
     * @param exp         Experiment name
     * @param expListener Response handler
     */
    public void getMetaData(final String exp, final ExperimentHandler<String> expListener) {
        getMetaData(exp, null, expListener);
    }

    /**
     * Get the experiment's metadata
     *
     * @param exp         Experiment name
     * @param optArgs     Optional arguments
     * @param expListener Response handler
     */
    public void getMetaData(final String exp, final Map<String, String> optArgs,
                            final ExperimentHandler<String> expListener) {
        getString(EXPERIMENT_GETMETA, exp, null, optArgs, expListener);
    }

    /**
     * Get date related to the experiment
     *
     * @param exp         Experiment name
     * @param type        Date type
     * @param expListener Response handler
     */
    public void getDate(final String exp, final DateType type,
                        final ExperimentHandler<String> expListener) {
        getDate(exp, type, null, expListener);
    }

    /**
     * Get date related to the experiment
     *
     * @param exp         Experiment name
     * @param type        Date type
     * @param optArgs     Optional arguments
     * @param expListener Response handler
     */
    public void getDate(final String exp, final DateType type, final Map<String, String> optArgs,
                        final ExperimentHandler<String> expListener) {
        getString(EXPERIMENT_GETDATE, exp, type, optArgs, expListener);
    }

    /**
     * Get date related to the experiment
     *
     * @param exp         Experiment name
     * @param type        Date type, specified as string
     * @param expListener Response handler
     */
    public void getDate(final String exp, final String type,
                        final ExperimentHandler<String> expListener) {
        getDate(exp, type, null, expListener);
    }

    /**
     * Get date related to the experiment
     *
     * @param exp         Experiment name
     * @param type        : Date type
     * @param optArgs     : Optional arguments
     * @param expListener : Response handler
     */
    public void getDate(final String exp, final String type, final Map<String, String> optArgs,
                        final ExperimentHandler<String> expListener) {
        DateType dateType = null;
        // The strings "0", "1" and "2" map to the DateType constants in their declared order. A
        // null type throws here. Any other string leaves dateType null, and the request is then
        // sent without a type.
        if (type.equalsIgnoreCase("0")) {
            dateType = DateType.TARGET;
        } else if (type.equalsIgnoreCase("1")) {
            dateType = DateType.START;
        } else if (type.equalsIgnoreCase("2")) {
            dateType = DateType.LAST_CHANGE;
        }

        getDate(exp, dateType, optArgs, expListener);
    }

    /**
     * Perform an experiments operation that logs goal and returns Boolean
     *
     * @param exp         Experiment name
     * @param goal        Goal
     * @param value       Optional value
     * @param expListener Response handler
     */
    public void logGoal(final String exp, final String goal, final String value,
                        final ExperimentHandler<Boolean> expListener) {
        logGoal(exp, goal, value, null, expListener);
    }

    /**
     * Perform an experiments operation that logs goal and returns Boolean
     *
     * @param exp         Experiment name
     * @param goal        Goal
     * @param value       Optional value
     * @param optArgs     Optional arguments
     * @param expListener Response handler
     */
    public void logGoal(final String exp, final String goal, final String value,
                        final Map<String, String> optArgs, final ExperimentHandler<Boolean> expListener) {
        if (mIsInitialized) {
            // Prepare experiment model
            final ExpModelBase expModel = new ExperimentModel(mClientId, mClient.getZid(), exp, goal, value);
            expModel.optionalArgsFromMap(optArgs);

            // Make call
            mClient.call(EXPERIMENT_LOGGOAL, expModel.toJSON(),
                    new BoolExpResponseListener(expListener));
        } else {
            // Without init nothing is logged on the server; the handler is only told false.
            expListener.onResponse(false);
        }
    }

    /**
     * Perform an experiments operation that logs the variant this user will be assigned,
     * and returns that variant
     *
     * @param exp         Experiment name
     * @param version     Version of experiment to do logAndGet for
     * @param expListener Response handler
     */
    public void logAndGet(final String exp, final int version, final ExperimentHandler<Integer> expListener) {
        logAndGet(exp, version, null, expListener);
    }

    /**
     * Perform an experiments operation that logs the variant this user will be assigned,
     * and returns that variant
     *
     * @param exp         Experiment name
     * @param version     Version of experiment to do logAndGet for
     * @param optArgs     Optional arguments
     * @param expListener Response handler
     */
    public void logAndGet(final String exp, final int version,
                          final Map<String, String> optArgs,
                          final ExperimentHandler<Integer> expListener) {
        get(EXPERIMENT_LOGANDGET, exp, version, optArgs, expListener);
    }

    /**
     * Perform an experiments operation that returns the variant assigned to this user, with
     * no type alteration.
     *
     * @param exp         Experiment name
     * @param version     Version to do a get for
     * @param expListener Response handler
     */
    public void get(final String exp, final int version, final ExperimentHandler<Integer> expListener) {
        get(exp, version, null, expListener);
    }

    /**
     * Perform an experiments operation that returns the variant assigned to this user, with
     * no type alteration.
     *
     * @param exp         Experiment name
     * @param version     Version to do a get for
     * @param optArgs     Optional arguments
     * @param expListener Response handler
     */
    public void get(final String exp, final int version,
                    final Map<String, String> optArgs,
                    final ExperimentHandler<Integer> expListener) {
        get(EXPERIMENT_GET, exp, version, optArgs, expListener);
    }

    /**
     * Perform an experiments operation to get multiple experiments and their variants
     *
     * @param exp         Model of the experiments to get
     * @param expListener Response handler
     */
    public void getMulti(final MultiExpModel exp,
                         final ExperimentHandler<Map<String, Integer>> expListener) {
        if (mIsInitialized) {
            mClient.call(EXPERIMENT_GETMULTI, exp.toJSON(),
                    new ExperimentsResponseListener<Map<String, Integer>>(expListener) {
                        @Override
                        protected Map<String, Integer> defaultVal() {
                            // On failure the result is an immutable empty map, so handlers must
                            // not add to it.
                            return Collections.emptyMap();
                        }

                        @Override
                        protected Map<String, Integer> parse(final DAPIResponse data) {
                            Map<String, Integer> result;
                            try {
                                // Every key in the data object must hold an int. A single bad
                                // value throws, and all the entries gathered so far are discarded
                                // in favour of the empty default.
                                result = new HashMap<String, Integer>();
                                final JSONObject jsonArr = data.getDataJSONObject();
                                Iterator<String> it = jsonArr.keys();
                                while (it.hasNext()) {
                                    String curKey = it.next();
                                    result.put(curKey, jsonArr.getInt(curKey));
                                }
                            } catch (final JSONException e) {
                                Log.w(LOG_TAG, "Error parsing response. Default value will be returned: ", e);
                                result = defaultVal();
                            }
                            return result;
                        }
                    });
        } else {
            // Without init the handler receives null, not the empty map used for failures, so
            // callers need to handle both.
            expListener.onResponse(null);
        }
    }
}
