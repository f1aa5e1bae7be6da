/*
 * Adapts an MRAID creative to the SDK's container flow. loadAd builds an MRAIDWebView around a
 * MutableContextWrapper and loads the content, and showAd moves the wrapper onto the container's
 * context and places the web view there, so loadAd must run first. An inner delegate turns the web
 * view's callbacks (load, expand, collapse, close, video, clicks, credit) into actions on the
 * containers and on the CreativeAdapterDelegate. Expanding detaches the web view and starts
 * InterstitialActivity with a registered delegate id, and the new container comes back through
 * onAdContainerCreated. Collapsing destroys that web view and rebuilds one from the saved content
 * in the inline container. The fields mIsExpanded, mExpandedAdContainer and mVideoView are shared
 * by these paths and decide whether destroy, pause and close requests act.
 */
package com.meldelix.sdk.mobileads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.AdVolumeSettings;
import com.meldelix.sdk.zap.model.AdContent;
import com.meldelix.sdk.zap.model.LineItem;
import com.meldelix.sdk.zap.mraid.MRAIDContent;
import com.meldelix.sdk.zap.mraid.MRAIDDelegate;
import com.meldelix.sdk.zap.mraid.MRAIDSupportedFeatures;
import com.meldelix.sdk.zap.mraid.MRAIDWebView;
import com.meldelix.sdk.zap.mraid.util.MRAIDBaseDelegate;
import com.meldelix.sdk.zap.video.ZAPVideoView;
import com.meldelix.sdk.zap.video.ZAPVideoViewDelegate;

import java.util.Map;

import org.json.JSONObject;

/**
 * MRAID Creative Adapter
 */
/*package*/ class MRAIDCreativeAdapter extends BaseCreativeAdapter implements InterstitialAdContainerDelegate, ZAPVideoViewDelegate {

        private static final String LOG_TAG = MRAIDCreativeAdapter.class.getSimpleName();

        /**
         * Upper bound on the caller's duration for a short toast: 1 or 2 gives LENGTH_SHORT, 3 or
         * more gives LENGTH_LONG.
         */
        private static final int MAX_SHORT_TOAST_DURATION = 2;

        protected MRAIDWebView mWebView;
        protected MRAIDContent mMRAIDContent;
        /**
         * Wraps the activity so the web view's context can be switched to whichever container
         * currently shows it, in showAd, onAdContainerCreated and handleCloseExpanded.
         */
        protected MutableContextWrapper mContext;

        private final MRAIDWebView.PlacementType mPlacementType;
        /**
         * Registered in the constructor and sent as the DELEGATE_ID extra, so that the container
         * in InterstitialActivity can route its callbacks back to this adapter. destroyAd
         * unregisters it, but only when the ad is not expanded.
         */
        private final InterstitialAdContainerDelegateProvider.InterstitialAdContainerDelegateId mInterstitialContainerDelegateId;

        /**
         * Set by the creative through useCustomClose; when true, the host's close buttons are
         * hidden because the creative draws its own.
         */
        private boolean mUseCustomClose = false;
        /**
         * True from expand or openMRAID until handleCloseExpanded. While true, destroyAd is
         * skipped, rotation is refused and an unforced onAdHidden does not pause.
         */
        private boolean mIsExpanded = false;
        private boolean mIsPaused;
        /**
         * Video overlay created by playVideo and cleared by hideVideoView or destroyAd; showAd
         * attaches it to the container if it exists by then.
         */
        private AdsVideoView mVideoView;
        /**
         * Holds the volume changes made for the expanded container; handleCloseExpanded restores
         * them.
         */
        private AdVolumeSettings mVolumeSettings;
        /**
         * Shared by every inner delegate instance, so only the first onLoaded or onFailedToLoad is
         * passed to mDelegate.
         */
        private boolean mLoadComplete = false;

        /**
         * Container used when expanded
         */
        private AdContainer mExpandedAdContainer;
        /**
         * Held from playVideo until the video fails or completes, then invoked once and cleared.
         */
        private MRAIDDelegate.PlayVideoCallback mVideoCompleteCallback;

        /*package*/ MRAIDCreativeAdapter(LineItem ad, MRAIDWebView.PlacementType placementType,
                                                 CreativeAdapterDelegate delegate, AdReportService reportService, AdConfiguration configuration, AdContent adContent) {
                super(ad, delegate, reportService, configuration, adContent);
                this.mPlacementType = placementType;
                mIsPaused = false;
                // Registration makes this adapter reachable from InterstitialActivity through the
                // provider by id.
                mInterstitialContainerDelegateId = InterstitialAdContainerDelegateProvider.onDelegateCreated(this);
        }

        /*package*/ MRAIDCreativeAdapter(LineItem ad, MRAIDWebView.PlacementType placementType, CreativeAdapterDelegate delegate, AdReportService reportService, AdConfiguration configuration) {
                this(ad, placementType, delegate, reportService, configuration, null);
        }

        /**
         * Subclasses return true to enable internal MRAID features; the value is applied to every
         * MRAIDWebView this adapter builds.
         */
        protected boolean supportsInternalFeatures() {
                return false;
        }

        @Override
        public void loadAd(Activity activityContext) {
            mContext = new MutableContextWrapper(activityContext);
            mVolumeSettings = new AdVolumeSettings(activityContext);
            mWebView = new MRAIDWebView(mContext, new MRAIDCreativeAdapterMRAIDDelegate());
            mWebView.setMRAIDInternalEnabled(supportsInternalFeatures());
            mWebView.setPlacementType(mPlacementType);
            // Kept in a field so that handleCloseExpanded can load the same content into the
            // replacement web view.
            mMRAIDContent = MRAIDContent.createFromAdContent(this.mContent);
            mWebView.loadMRAIDContent(mMRAIDContent);
        }

        /**
         * Null means no Facebook support: showFacebookRequestDialog then does nothing, and
         * getSupportedFeatures reports Facebook as unsupported.
         */
        protected FacebookDelegate getFacebookDelegate() {
                return null;
        }

        @Override
        public void showAd(AdContainer container) {
                this.mContainer = container;
                // The context is switched before the close button update and before attaching the
                // view, so that the web view runs under the container's context.
                mContext.setBaseContext(container.getContext());
                updateCloseButton();
                mContainer.showAd(mWebView);
                // A video started before any container was set (playVideo skips the overlay when
                // mContainer is null) is attached here.
                if (mVideoView != null) {
                        mContainer.showAdOverlayCentred(mVideoView);
                }
        }

        /**
         * Implements the interface to handle close events requested by the user or AdController.
         */
        @Override
        public void requestClose() {
                handleClose();
        }

        @Override
        public void destroyAd() {
            // While expanded, the web view belongs to the interstitial container, so teardown is
            // skipped entirely and the delegate id stays registered.
            if (mIsExpanded) {
                if (AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, "Ignoring request to destroyAd() because we are expanded");
                }
            } else {
                super.destroyAd();

                if (mWebView != null) {
                        // The view is detached from its parent before being destroyed, so that the
                        // container no longer holds a destroyed WebView.
                        ViewGroup parent = (ViewGroup) mWebView.getParent();
                        if (parent != null) {
                                parent.removeView(mWebView);
                        }
                        mWebView.removeAllViews();
                        mWebView.destroy();
                        mWebView = null;
                }
                
                if (mVideoView != null) {
                        mVideoView.stop();
                        mVideoView = null;
                }

                mExpandedAdContainer = null;
                mContainer = null;
                InterstitialAdContainerDelegateProvider.onDelegateDestroyed(mInterstitialContainerDelegateId);
            }
        }

        @Override
        public boolean isSafeToRotate() {
            // If we are expanded, then don't allow rotation
            return !mIsExpanded;
        }

        /**
         * Implements the interface to handle onAdVisible events requested by the user or AdController.
         */
        @Override
        public void onAdVisible() {
                resumeViews();
        }

        /**
         * Implements the interface to handle onAdHidden events requested by the user or AdController.
         */
        @Override
        public void onAdHidden() {
                onAdHidden(false);
        }

        /**
         * force lets a hide of the expanded container itself pause the views; an ordinary
         * onAdHidden while expanded leaves the expanded ad running.
         */
        private void onAdHidden(boolean force) {
                if (!mIsExpanded || force) {
                        pauseViews();
                }
        }

        /**
         * Implements the interface to handle onCloseAllowed events requested by the user or AdController.
         */
        @Override
        public void onCloseAllowedChanged() {
            updateCloseButton();
        }

        /**
         * Shows a horizontally centred toast with the given message. Durations above
         * {@link #MAX_SHORT_TOAST_DURATION} use a long toast, others a short one.
         */
        @Override
        public void showToast(String message, int duration) {
                // A duration of 0 or less shows nothing.
                if (duration > 0) {
                        int toastDuration = Toast.LENGTH_LONG;
                        if (duration <= MAX_SHORT_TOAST_DURATION) {
                                toastDuration = Toast.LENGTH_SHORT;
                        }
                        // Uses the web view's context, which is the wrapper set to the current
                        // container's context.
                        Toast t = Toast.makeText(mWebView.getContext(), message, toastDuration);
                        // A text toast has no view from Android 11 on, and is shown as it is.
                        if (t.getView() != null) {
                                TextView tv = (TextView) t.getView().findViewById(android.R.id.message);
                                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                        }
                        t.show();
                }
        }

        @SuppressLint("NewApi")
        private void resumeViews() {
                if (mIsPaused) {
                        mIsPaused = false;
                }
                if (mWebView != null) {
                        mWebView.onResume();
                }
                if (mVideoView != null) {
                        mVideoView.start();
                }
        }

        @SuppressLint("NewApi")
        private void pauseViews() {
                if (!mIsPaused) {
                        mIsPaused = true;
                }
                if (mWebView != null) {
                        mWebView.onPause();
                }
                if (mVideoView != null) {
                        mVideoView.pause();
                }
        }

        /**
         * Collapses by destroying the expanded web view rather than moving it back. A new view is
         * built from mMRAIDContent and shown in the inline container, so the creative restarts
         * from its loaded state. Expects both mExpandedAdContainer and mContainer to be set.
         */
        private void handleCloseExpanded() {
            ViewGroup parent = (ViewGroup)mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
            
            // The expanded container is closed before its reference is dropped, so that
            // InterstitialActivity is torn down.
            mExpandedAdContainer.closeAd();
            mExpandedAdContainer = null;
            mIsExpanded = false;
            // The wrapper is switched back to the inline container before the new web view is
            // created with it.
            mContext.setBaseContext(mContainer.getContext());
            // Undoes the volume that onAdContainerCreated set for the expanded ad.
            mVolumeSettings.restoreVolume();
            
            mWebView = new MRAIDWebView(mContext, new MRAIDCreativeAdapterMRAIDDelegate());
            mWebView.setMRAIDInternalEnabled(supportsInternalFeatures());
            mWebView.setPlacementType(mPlacementType);
            mWebView.loadMRAIDContent(mMRAIDContent);
            mContainer.showAd(mWebView);
        }

        // InterstitialAdContainerDelegate methods
        // for MRAID expand
        @Override
        public void onAdContainerCreated(AdContainer adContainer) {
            // Called once the container of InterstitialActivity exists. The web view attached here
            // is either the one detached in expand or the new one built in openMRAID.
            mExpandedAdContainer = adContainer;
            
            mContext.setBaseContext(adContainer.getContext());
            // Expanded ads play at the volume that the delegate chooses; the volume is restored on
            // collapse.
            mVolumeSettings.setDesiredVolume(mDelegate.getVolumeForAd());
            mExpandedAdContainer.showAd(mWebView);
            if (!mUseCustomClose) {
                // If we are using the default close button, then make sure it visible
                mExpandedAdContainer.showCloseButton();
            } else {
                // If the MRAID ad is providing its own close button, then remove the close button
                // from the container
                mExpandedAdContainer.hideCloseButton();
            }
        }

        @Override
        public void onUserRequestedClose(AdContainer adContainer) {
            handleCloseExpanded();
        }

        @Override
        public void onAdContainerDestroyed(AdContainer adContainer) {
            // Only the current expanded container can collapse the ad; callbacks from any other
            // container are ignored, as in onAdContainerVisible.
            if (mExpandedAdContainer == adContainer) {
                handleCloseExpanded();
            }
        }

        @Override
        public void onAdContainerVisible(AdContainer adContainer) {
            if (mExpandedAdContainer == adContainer) {
                onAdVisible();
            }
        }

        @Override
        public void onAdContainerHidden(AdContainer adContainer) {
            // The expanded container itself is hidden, so its views pause although the ad is expanded.
            if (mExpandedAdContainer == adContainer) {
                onAdHidden(true);
            }
        }


        private void setUseCustomClose(boolean useCustomClose) {
            mUseCustomClose = useCustomClose;
            updateCloseButton();
        }
        
        /**
         * Acts only on the inline container, and does nothing before showAd sets it. The button
         * shows only when the creative draws no close button of its own and the delegate allows
         * closing; a missing delegate counts as allowed.
         */
        private void updateCloseButton() {
            if (mContainer != null) {
                if (!mUseCustomClose && (mDelegate == null || mDelegate.isCloseAllowed())) {
                    mContainer.showCloseButton();
                } else {
                    mContainer.hideCloseButton();
                }
            }
        }

        /**
         * An inline ad can close only its expanded state; if it is not expanded the request is
         * ignored. Other placements ask the delegate to close the whole ad.
         */
        protected void handleClose() {
                if (mPlacementType == MRAIDWebView.PlacementType.Inline) {
                        if (mIsExpanded) {
                                handleCloseExpanded();
                        }
                } else {
                        close();
                }
        }

        private void close() {
            if (mDelegate != null) {
                mDelegate.onCreativeAdapterRequestClose(MRAIDCreativeAdapter.this);
            }
        }



    /**
     * Receives the MRAID callbacks of a web view. Each MRAIDWebView built here gets its own
     * instance, but all instances act on the outer adapter's current fields.
     */
    private class MRAIDCreativeAdapterMRAIDDelegate extends MRAIDBaseDelegate {

        @Override
        public void onLoaded(MRAIDWebView mraidView) {
            if (mDelegate != null && !mLoadComplete) {
                mDelegate.onLoadedAd(MRAIDCreativeAdapter.this);
            }
            mLoadComplete = true;
        }

        @Override
        public void onFailedToLoad(MRAIDWebView mraidView) {
            if (mDelegate != null && !mLoadComplete) {
                mDelegate.onFailedToLoadAd(MRAIDCreativeAdapter.this, "Unable to load MRAID");
            }
            mLoadComplete = true;
        }

        @Override
        public boolean showView(MRAIDWebView mrAIDWebView, View view) {
            // Hides the web view with GONE while the overlay shows; hideView makes it visible
            // again. Returns false when no container has been set.
            boolean handled = false;
            if (mContainer != null) {
                mWebView.setVisibility(View.GONE);
                mContainer.showAdOverlayCentred(view);
                handled = true;
            }
            return handled;
        }

        @Override
        public void hideView(MRAIDWebView mrAIDWebView, View view) {
            if (mContainer != null) {
                mContainer.hideOverlay(view);
                mWebView.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void close(MRAIDWebView mrAIDWebView) {
            handleClose();
        }

        @Override
        public void collapse(MRAIDWebView mrAIDWebView) {
            // Only an ad shown in its expanded container can collapse; otherwise this is ignored.
            if (mExpandedAdContainer != null) {
                handleCloseExpanded();
            }
        }

        @Override
        public boolean expand(MRAIDWebView mrAIDWebView) {
            boolean handled = false;
            // Detaches the web view from the inline container and launches InterstitialActivity
            // carrying the delegate id; onAdContainerCreated attaches the view again. Returns
            // false before showAd.
            if (mContainer != null) {
                ViewGroup parent = (ViewGroup)mWebView.getParent();
                parent.removeView(mWebView);
                mIsExpanded = true;
                Intent intent = new Intent(mContext, InterstitialActivity.class);
                intent.putExtra("DELEGATE_ID", mInterstitialContainerDelegateId.getId());
                mContext.startActivity(intent);
                handled = true;
            }
            return handled;
        }

        @Override
        public void useCustomClose(MRAIDWebView mrAIDWebView, boolean useCustomClose) {
            setUseCustomClose(useCustomClose);
        }

        @Override
        public void credit(MRAIDWebView mrAIDWebView, String providerPayload, String providerSignature) {
            // Payload and signature are stored only when both are non-empty, but the delegate is
            // told of the credit in either case.
            if (!TextUtils.isEmpty(providerPayload) && !TextUtils.isEmpty(providerSignature)) {
                mAd.getIncentivizedCredit().updateProviderPayload(providerPayload, providerSignature);
            }
            if (mDelegate != null) {
                mDelegate.onIncentivizedAdCredit();
            }
        }

        @Override
        public void report(MRAIDWebView mrAIDWebView, String event, JSONObject extras) {
            mReportService.report(mAd, event, extras);
        }

        @Override
        public boolean showFacebookRequestDialog(Map<String, String> dialogParams, MRAIDDelegate.FacebookRequestDialogCallback callback) {
            boolean handled = true; //do nothing but signal that this facility is supported
            FacebookDelegate facebookDelegate = getFacebookDelegate();
            if (facebookDelegate != null) {
                facebookDelegate.showRequestDialog(mContext, dialogParams, callback);
            }
            return handled;
        }

        @Override
        public MRAIDSupportedFeatures getSupportedFeatures(MRAIDWebView mrAIDWebView) {
            FacebookDelegate facebookDelegate = getFacebookDelegate();
            boolean supportsFacebook = facebookDelegate != null;
            return new MRAIDSupportedFeatures(mContext, supportsFacebook);
        }

        @Override
        public void openMRAID(MRAIDWebView mraidView, String uri) {
            // Unlike expand, this destroys the current web view and loads the given URI into a new
            // Interstitial-placement view. When that view is collapsed, handleCloseExpanded
            // restores the saved inline content.
            if (mContainer != null) {
                mIsExpanded = true;
                ViewGroup parent = (ViewGroup)mWebView.getParent();
                parent.removeView(mWebView);

                mWebView.removeAllViews();
                mWebView.destroy();
                mWebView = null;

                mWebView = new MRAIDWebView(mContext, new MRAIDCreativeAdapterMRAIDDelegate());
                mWebView.setMRAIDInternalEnabled(supportsInternalFeatures());
                mWebView.setPlacementType(MRAIDWebView.PlacementType.Interstitial);
                mWebView.loadMRAIDContent(new MRAIDContent(uri, null));

                Intent intent = new Intent(mContext, InterstitialActivity.class);
                intent.putExtra("DELEGATE_ID", mInterstitialContainerDelegateId.getId());
                mContext.startActivity(intent);
            }
        }

        @Override
        public void openURL(MRAIDWebView mrAIDWebView, String uri) {
            // Clicks made from the creative are reported, unlike doExplicitClick.
            openWithUrl(uri, true);
        }

        @Override
        public boolean playVideo(MRAIDWebView mraidView, String uri, MRAIDDelegate.PlayVideoCallback callback) {
            // Always reports the video as handled; its result arrives later through the callback.
            MRAIDCreativeAdapter.this.playVideo(uri, callback);
            return true;
        }

        @Override
        public void proceed(MRAIDWebView mrAIDWebView) {
                if (mDelegate != null) {
                        mDelegate.handleSerialW2EProceed();
                }
        }
    }

    /**
     * Stops and removes any video already running, so that only one overlay exists. The progress
     * type defaults to TIMER unless the first ad content supplies one, and the click label falls
     * back to "Visit Site" when no localized value is found.
     */
    private void playVideo(String uri, MRAIDDelegate.PlayVideoCallback videoPlayedCallback) {
        if (mVideoView != null) {
                if (mContainer != null) {
                        mContainer.hideOverlay(mVideoView);
                }
                mVideoView.stop();
        }

        // Only the first entry of the ad contents is consulted.
        AdContent adContent = mAd.getAdContents().get(0);
        AdContent.ProgressType progressType = AdContent.ProgressType.TIMER;
        boolean isClickEnabled = mAd.isClickThroughEnabled();
        if (adContent != null) {
                progressType = adContent.getVideoProgressType();
        }

        String clickTextToDisplay = mAd.getWatchToEarnLocalizedValue("Visit Site");
        if (TextUtils.isEmpty(clickTextToDisplay)) {
                clickTextToDisplay = "Visit Site";
        }

        mVideoView = new AdsVideoView(mWebView.getContext(), this, Uri.parse(uri), progressType, isClickEnabled, clickTextToDisplay);
        mVideoCompleteCallback = videoPlayedCallback;
        if (mContainer != null) {
                mContainer.showAdOverlayCentred(mVideoView);
        }
        // INVISIBLE keeps the web view's layout space, whereas showView uses GONE.
        mWebView.setVisibility(View.INVISIBLE);
    }

    // ZAPVideoViewDelegate methods
    private void hideVideoView(boolean success, String message) {
        if (mContainer != null) {
            mContainer.hideOverlay(mVideoView);
        }
        mWebView.setVisibility(View.VISIBLE);
        mVideoView = null;
        if (mVideoCompleteCallback != null) {
            mVideoCompleteCallback.onComplete(success, message);
            mVideoCompleteCallback = null;
        }
    }

    @Override
    public void onVideoDidLoad(ZAPVideoView videoView) {
        // do nothing
    }

    @Override
    public void onVideoFailedToLoad(ZAPVideoView videoView) {
        // Events from a video view that has already been replaced or cleared are ignored.
        if (videoView == mVideoView) {
            hideVideoView(false, "Error, failed to load the video");
        }
    }

    @Override
    public void onVideoDidComplete(ZAPVideoView videoView) {
            if (videoView == mVideoView) {
                    hideVideoView(true, null);
            }
    }

    @Override
    public void onRedirectRequested(ZAPVideoView videoView) {
            // When the line item closes on click-through, the video stops, and an expanded
            // container is closed before the URL opens. A click is reported only if the delegate
            // says it opened the URL, but onClickedAd fires either way.
            if (mAd.shouldCloseOnClickthrough()) {
                    videoView.stop();
                    if (mExpandedAdContainer != null && mIsExpanded) {
                            mExpandedAdContainer.closeAd();
                    }
            }

            if (mDelegate != null) {
                    String redirectURL = mAd.getRedirectURL();
                    if (redirectURL != null) {
                            if (mDelegate.openURL(redirectURL)) {
                                    mReportService.reportClick(mAd, redirectURL);
                            }
                    }

                    mDelegate.onClickedAd(MRAIDCreativeAdapter.this);
            }
    }

    @Override
    public void videoReportQuartile(int quartile) {
            mReportService.reportQuartile(mAd, quartile);
    }

    @Override
    public void videoReportStop(long milliseconds, long totalMilliseconds) {
            mReportService.reportStop(mAd, milliseconds, totalMilliseconds);
    }

    @Override
    public void doExplicitClick() {
        // Opens the line item's redirect URL without reporting a click.
        openWithUrl(mAd.getRedirectURL(), false);
    }

    /**
     * Opens through the delegate and ignores its result, then closes an expanded container if the
     * line item asks for that. Nothing happens without a delegate; onClickedAd always follows when
     * one exists.
     */
    protected void openWithUrl(String uri, boolean reportClick) {
        if (mDelegate != null) {
            mDelegate.openURL(uri);
            if (mExpandedAdContainer != null && mIsExpanded) {
                if (mAd.shouldCloseOnClickthrough()) {
                    mExpandedAdContainer.closeAd();
                }
            }
            if (reportClick) {
                mReportService.reportClick(mAd, uri);
            }
            mDelegate.onClickedAd(MRAIDCreativeAdapter.this);
        }
    }
}
