package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.zap.model.AdEvent.DisplayState;
import com.meldelix.sdk.zap.model.AdEvent.FailedAdCause;
import com.meldelix.sdk.zap.model.AdEvent.FailedLoadAdCause;
import com.meldelix.sdk.zap.model.AdEvent.RestartState;
import com.meldelix.sdk.zap.model.AdSlotResult;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

abstract class BaseXPromoController extends BaseAdSlotController implements SelectAdsListener {
    abstract void notifyDelegateLoadedAd();
    abstract void notifyDelegateFailedToLoadAd();

    /**
     * hasCompletedLoading() is true only for AD_READY and FAILED. IDLE and LOADING_AD both count
     * as still pending.
     */
    enum LoadState {
        IDLE("idle"),
        LOADING_AD("loading"),
        AD_READY("ready"),
        FAILED("failed");

        private final String mJsonValue;

        private LoadState(String jsonValue) {
            mJsonValue = jsonValue;
        }

        public String getJsonValue() {
            return mJsonValue;
        }

        public boolean hasCompletedLoading() {
            return this == AD_READY || this == FAILED;
        }
    }

    private static final String LOG_TAG = BaseXPromoController.class.getSimpleName();

    private LoadState mLoadState = LoadState.IDLE;
    private String mRequestId = null;
    private FailedLoadAdCause mFailedLoadCause = null;
    private AdSlotResult mAdResult = null;

    public BaseXPromoController(Activity activityContext, BaseXPromoControllerParameters parameters) {

        super(activityContext, parameters);
    }
    protected LoadState getLoadState() {
        return mLoadState;
    }
    protected String getRequestId() {
        return mRequestId;
    }
    /**
     * The request id survives repeated loads until reset(), so a reload reuses it. Exactly one ad
     * is requested for this slot, and this controller gets the answer.
     */
    protected void loadAd() {
        // Set the load state to loading.
        mLoadState = LoadState.LOADING_AD;

        mLoadStartTime = System.currentTimeMillis();

        // Generate a new request id if there is none yet.
        if (mRequestId == null) {
            mRequestId = UUID.randomUUID().toString();
        }
        // Notify the report service.
        getReportService().reportLoadAd(
                getAdSlotName(),
                getAdSlotType(),
                mRequestId,
                false);

        // Retrieve an ad from the remote service.
        getRemoteService().selectAds(
                Collections.singletonList(getAdSlotName()),
                mRequestId,
                getLocalTargetingParameters(),
                1,
                this);
    }

    /**
     * Failures arriving in any other state are ignored, so a late or second failure is never
     * reported twice. A null cause is recorded as AdAbandoned.
     */
    protected void handleAdFailure(FailedLoadAdCause failedLoadCause, String errorMessage) {
        // A load failure is only handled if we are still in the loading state.
        if (mLoadState == LoadState.LOADING_AD) {

            // Set the failed load cause.
            mFailedLoadCause = failedLoadCause;
            if (failedLoadCause == null) {
                mFailedLoadCause = FailedLoadAdCause.AdAbandoned;
            }
            mLoadState = LoadState.FAILED;

            // Notify the reporting service of the failed load call.
            getReportService().reportFailedLoadAd(
                    getAdSlotName(),
                    mAdResult,
                    getAdSlotType(),
                    false,
                    System.currentTimeMillis() - mLoadStartTime,
                    mFailedLoadCause,
                    errorMessage,
                    1L,
                    DisplayState.Idle,
                    RestartState.Never);

            // Notify the delegate.
            notifyDelegateFailedToLoadAd();
        }
    }

    /**
     * Returns null until a select-ads response has been stored, and logs an error in that case.
     */
    protected AdSlotResult getAdResult() {

        // If the ad has not successfully been retrieved yet and log messages are enabled.
        if (mAdResult == null && AdLog.isEnabled()) {
            AdLog.e(LOG_TAG, "XPromo ad has not been retrieved");
        }

        // Return the ad result object.
        return mAdResult;
    }

    /**
     * Implements the SelectAdsListener.onSelectAdsComplete interface.
     */
    @Override
    public void onSelectAdsComplete(String requestId, List<AdSlotResult> results) {

        // Check if the request id is the matching id. If it is not there is nothing to process.
        if (mRequestId != null && mRequestId.equals(requestId)) {

            // Retrieve the first ad from the results array.
            mAdResult = null;
            if (results.size() > 0) {
                mAdResult = results.get(0);
            }

            if (mAdResult == null) {
                handleAdFailure(FailedLoadAdCause.NoSelectAdsResult, "mAdResult was null");
            } else if (!TextUtils.isEmpty(mAdResult.serverUnfulfilledBitmask)) {
                handleAdFailure(FailedLoadAdCause.Unfulfilled, mAdResult.errorMessage);
            } else if (mAdResult.ads.size() == 0) {
                handleAdFailure(FailedLoadAdCause.InvalidSelectAdsResult, mAdResult.errorMessage);
            } else {
                // Validate the ad
                AdValidation validation = validateAdModel(mAdResult.ad);
                if (!validation.isValid()) {
                    handleAdFailure(FailedLoadAdCause.LoadLineItemFailed, validation.errorMessage);
                } else {
                    // Set the load state of the controller to ad ready.
                    mLoadState = LoadState.AD_READY;

                    // Notify the report service that the ad loaded.
                    getReportService().reportLoadedAd(
                            mAdResult.ad,
                            false,
                            false,
                            System.currentTimeMillis() - mLoadStartTime,
                            0L,
                            1L,
                            DisplayState.Idle,
                            RestartState.Never);

                    // Notify the delegate the ad loaded.
                    notifyDelegateLoadedAd();
                }
            }
        }
    }

    /**
     * The state maps to a cause: IDLE gives NoAd, LOADING_AD gives AdAbandoned, FAILED gives
     * Unfulfilled or LoadFailed by the stored load cause, and AD_READY gives DisplayFailed. Only
     * Unfulfilled is sent with the server bitmask.
     */
    public void reportUnfulfilled() {
        FailedAdCause cause;

        if (mLoadState == LoadState.IDLE) {
            cause = FailedAdCause.NoAd;
        } else if (mLoadState == LoadState.LOADING_AD) {
            cause = FailedAdCause.AdAbandoned;
        } else if (mLoadState == LoadState.FAILED) {
            if (mFailedLoadCause == FailedLoadAdCause.Unfulfilled) {
                cause = FailedAdCause.Unfulfilled;
            } else {
                cause = FailedAdCause.LoadFailed;
            }
        } else {
            cause = FailedAdCause.DisplayFailed;
        }

        if (cause == FailedAdCause.Unfulfilled) {
            String bitmask = getUnfulfilledMask(mAdResult);
            getReportService().reportUnfulfilled(getAdSlotName(),
                    getImpressionId(getAdResult(), getRequestId()),
                    bitmask
            );
        } else {
            getReportService().reportUnavailable(getAdSlotName(),
                    getImpressionId(getAdResult(), getRequestId()),
                    mAdResult, cause);
        }
    }

    public void destroy() {
        // Basically, just resetting is good.
        reset();
    }
    /**
     * Clearing the request id makes the next loadAd() generate a new one and drops responses to
     * the old request.
     */
    protected void reset() {
        // Reset the state.
        mLoadState = LoadState.IDLE;

        mAdResult = null;
        mRequestId = null;
        mFailedLoadCause = null;
    }
}
