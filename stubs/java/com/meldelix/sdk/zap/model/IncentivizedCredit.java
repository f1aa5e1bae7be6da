/*
 * Stand-in for the ad service's incentivized credit (part of the ad service stand-in, see
 * com.meldelix.sdk.mobileads.DefaultAdFactory): the values of one processed reward.
 */
package com.meldelix.sdk.zap.model;

public class IncentivizedCredit {
    private final String mAdSlot;
    private final String mRewardClaim;
    private final String mRewardClaimSignature;
    private final String mArgs;
    private final String mSignature;

    public IncentivizedCredit(String adSlot, String rewardClaim, String rewardClaimSignature, String args, String signature) {
        mAdSlot = adSlot;
        mRewardClaim = rewardClaim;
        mRewardClaimSignature = rewardClaimSignature;
        mArgs = args;
        mSignature = signature;
    }
}
