/*
 * Stand-in for the MobileAppTracker SDK: one item of a measured event.
 */
package com.mobileapptracker;

/**
 * Holds one event item's values; toString joins them into text.
 */
public class MATEventItem {
    private final String mItem;
    private final int mQuantity;
    private final double mUnitPrice;
    private final double mRevenue;

    public MATEventItem(String item, int quantity, double unitPrice, double revenue) {
        mItem = item;
        mQuantity = quantity;
        mUnitPrice = unitPrice;
        mRevenue = revenue;
    }

    @Override
    public String toString() {
        return mItem + " x" + mQuantity + " @" + mUnitPrice + " =" + mRevenue;
    }
}
