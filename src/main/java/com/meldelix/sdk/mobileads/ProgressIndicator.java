package com.meldelix.sdk.mobileads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelix.sdk.zap.model.AdContent;

/**
 * Draws either a countdown timer or a power bar inside a given layout, driven by playback time in
 * milliseconds.
 */
public class ProgressIndicator {
    
    private View mAnimatedView;
    private Animation mTimerAnimation;
    private RelativeLayout mParent;
    private AdContent.ProgressType mProgressType;
    private ProgressBar mPowerBar;
    private TextView mTimerLabel;
    private Context mContext;
    
    private int mDuration;
    
    /**
     * Initializes objects needed to draw the progress indicator
     * based on the given AdContent.ProgressType
     * @param parent RelativeLayout to hold progress indicator
     * @param progressType progress type: timer or powerbar
     * @param duration total duration in milliseconds
     */
    public void initialize(RelativeLayout parent, AdContent.ProgressType progressType, int duration) {

        // Until this runs, mProgressType is null and update(), pause() and stop() do nothing. A
        // type other than TIMER or POWER_BAR inflates nothing.
        mParent = parent;
        mProgressType = progressType;
        mDuration = duration;
        mContext = mParent.getContext();
        
        // Setup our progress indicator
        if (mProgressType.equals(AdContent.ProgressType.TIMER)) {
            setupTimer();
        } else if (mProgressType.equals(AdContent.ProgressType.POWER_BAR)) {
            setupPowerBar();
        }
    }
    
    // Inflate the power bar layout and keep a reference to its progress bar
    private void setupPowerBar() {     
        // Setup the inflator, get our layout from the id, set it to be a child of our root
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // With attachToRoot true, inflate returns mParent itself, so the lookup below searches the
        // whole parent layout.
        RelativeLayout timerContainer = (RelativeLayout) inflater.inflate(
                AdResource.layout.power_bar.id(mContext),
                mParent, true);
        mPowerBar = (ProgressBar) timerContainer.findViewById(AdResource.id.powerBar.id(mContext));
    }

    // Setup the timer
    private void setupTimer() {

        // Setup the inflator, get our layout from the id, set it to be a child of our root
        LayoutInflater inflater = LayoutInflater.from(mContext);
        RelativeLayout timerContainer = (RelativeLayout) inflater.inflate(
                AdResource.layout.timer.id(mContext),
                mParent, true);
        mTimerLabel = (TextView) timerContainer.findViewById(R.id.timerLabel);
        
        // Integer division truncates. 12,500 ms shows "12", while under 1,000 ms shows no label
        // until the first update.
        int remainingSeconds = mDuration / 1000;
        if (remainingSeconds > 0) {
            // Show the initial remaining time.
            setTimerLabel(remainingSeconds);
        }

        // Setup the rotating image with a given resource (since it's the ONLY rotating
        // image, just make a single drawable with a shape in the middle that will rotate)
        Drawable shape = mContext.getResources().getDrawable(
                AdResource.drawable.timer_circle.id(mContext));

        // This will need to be a reference as we are going to be rotating the image.
        mAnimatedView = timerContainer.findViewById(AdResource.id.timerAnimationView.id(mContext));
        // The setter is chosen by API level, so both older and newer devices get the circle
        // drawable.
        setBackgroundUniversal(mAnimatedView, shape); 

        // Start up the animation
        mTimerAnimation = AnimationUtils.loadAnimation(mContext, AdResource.anim.timer_rotate.id(mContext));
        mAnimatedView.startAnimation(mTimerAnimation);
    }
    
    /**
     * Updates the progress indicator with new values
     * @param currentTime current playback time
     */
    public void update(float currentTime) {
        if (mProgressType != null) {
            // Post processing done here, time has come to alter the progress indicator
            if (mProgressType.equals(AdContent.ProgressType.TIMER)) {
                // The cast drops fractional milliseconds before subtracting. Example: duration
                // 30,000 at time 12,400 gives 17,600 / 1000 = 17.
                int remainingSeconds = (mDuration - (int) currentTime) / 1000;
                // Update the timer label with our new integer value
                setTimerLabel(remainingSeconds);
            } else if (mProgressType.equals(AdContent.ProgressType.POWER_BAR)) {
                // Create a percent of completion based on our currentTime (in milliseconds),
                // then cast it as an integer to set the progress.
                float remainingPercentage = (currentTime / (float) mDuration) * 100f;
                // Example: 7,500 of 30,000 ms gives 25. The cast truncates toward zero.
                mPowerBar.setProgress((int) remainingPercentage);
            }
        }
    }
    
    /**
     * Pause the progress
     */
    public void pause() {
        if (mProgressType != null && mProgressType.equals(AdContent.ProgressType.TIMER)) {
            // Just reset, we'll get the time displayed when we resume the video.
            mTimerAnimation.reset();
        }
    }
    
    /**
     * Stop the progress
     */
    public void stop() {
        if (mProgressType != null && mProgressType.equals(AdContent.ProgressType.TIMER)) {
            mTimerAnimation.reset();
        }
    }
    
    // Set background of drawable, handle different cases for API 16.
    @SuppressLint("NewApi")
    private void setBackgroundUniversal(View view, Drawable shape) {
        // setBackground() exists from API 16 on. Older devices use setBackgroundDrawable(), and
        // the lint suppression covers the newer call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(shape);
        } else {
            view.setBackgroundDrawable(shape);
        }
    }

    // Set our timer label
    private void setTimerLabel(int seconds) {
        // Zero-padded to at least two digits: 7 shows "07", and 125 shows "125".
        mTimerLabel.setText(String.format("%02d", seconds));
    }
}
