package com.meldelix.sdk.economy.model;

import android.text.TextUtils;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Stores the price of an item, subscription, or other pricable good.
 * Including price and currency code.
 */
public class Price implements JsonSerializable, JsonSerializingConstants {

    /** Amount of the item, in real or virtual currency. */
    protected double mPrice;

    /** Currency code the real currency amount represents. For ex. USD. */
    protected String mCurrencyCode;

    /** Boolean indicator to represent if price is in real money or virtual loot. */
    protected boolean mIsRealMoney;

    /** Latest price for this item in the currencyCode as provided by the payment provider. */
    protected String mDisplayPrice;

    /**
     * Creates a default price object for a free item.
     *
     * @return A Price object with 0 value and isRealMoney true
     */
    public static Price getDefaultPriceObject() {
        // The default is a zero-amount real-money price in USD, which displays as "FREE".
        return new Price(0, "USD", true);
    }

    /**
     * Creates a Price object.
     *
     * @param price The price real currency amount or virtual amount.
     * @param currencyCode The currency code, like USD, or ""
     * @param isRealMoney Set to true when price is a real currency amount.
     */
    public Price(double price, String currencyCode, boolean isRealMoney) {
        this.mPrice = price;
        this.mCurrencyCode = currencyCode;
        this.mIsRealMoney = isRealMoney;
        this.mDisplayPrice = null;
    }

    public Price(double price, String currencyCode, boolean isRealMoney, String displayPrice) {
        this.mPrice = price;
        this.mCurrencyCode = currencyCode;
        this.mIsRealMoney = isRealMoney;
        this.mDisplayPrice = displayPrice;
    }

    /**
     * @return The Json object representation.
     * @throws JSONException
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        // The class name is written alongside the fields, but fromJsonObject does not read it
        // back.
        json.put("class", this.getClass().getName());
        json.put("code", this.mCurrencyCode);
        json.put("price", this.mPrice);
        json.put("isRealMoney", this.mIsRealMoney);
        json.put("displayPrice", this.mDisplayPrice);
        return json;
    }

    /**
     * @return The Json string representation.
     * @throws JSONException
     */
    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    /**
     * Creates a Price object from JSON.
     *
     * @param json The JSON data.
     * @return Price object.
     * @throws JSONException
     */
    public static Price fromJsonObject(JSONObject json) throws JSONException {
        Price return_price = null;
        // A null object yields null rather than throwing. "code", "price" and "isRealMoney" are
        // required, and a missing one throws JSONException.
        if (json != null) {
            String currencyCode = json.getString("code");
            String price_str = json.getString("price");
            // The amount is read as text so that a comma decimal separator is accepted: "1,99"
            // parses as 1.99. Text that is not numeric throws NumberFormatException, not
            // JSONException.
            price_str = price_str.replace(',','.');
            double price = Double.parseDouble(price_str);
            boolean isRealMoney = json.getBoolean("isRealMoney");
            // The display price is optional and an absent key yields null. This matches
            // toJsonObject, where putting a null value leaves the key out.
            String displayPrice = json.optString("displayPrice", null);

            return_price = new Price(price, currencyCode, isRealMoney, displayPrice);
        }
        return return_price;
    }

    /**
     * Creates a Price object from JSON string.
     *
     * @param jsonString JSON data string.
     * @return Price object.
     * @throws JSONException
     */
    public static Price fromJsonString(String jsonString) throws JSONException {
        Price price = null;
        // Null or empty input yields null instead of a parse error.
        if (jsonString != null && jsonString.length() != 0) {
            JSONObject json = new JSONObject(jsonString);
            price = Price.fromJsonObject(json);
        }
        return price;
    }

    /**
     * Get a currency object for this item.
     *
     * @return Currency object or null.
     */
    public Currency getCurrency() {
        // Only virtual-currency prices with a code resolve to a Currency, which is looked up in
        // the in-memory cache. Real-money prices always return null.
        return
            (mCurrencyCode != null && !mIsRealMoney)
                ?
                LocalStorage.getInstance().getInMemoryCache().getCurrency(mCurrencyCode)
                :
                null;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    /**
     * @return Price as double.
     */
    public double getPriceAsDouble() {
        return mPrice;
    }

    /**
     * Get a price as a display-able string.
     *
     * @return The display-able string.
     */
    public String getPriceDisplayString() {
        String display_price = null;
        // A zero amount shows as "FREE" whether it is real or virtual money.
        if (mPrice == 0) {
            display_price = "FREE";
        } else  if (this.isRealMoney()) {

            display_price = (mDisplayPrice != null) ? mDisplayPrice : Double.toString(mPrice);

            // A non-empty currency code takes precedence over the provider display price, so 1.99
            // with "USD" gives "1.99 USD". The display price is used only when the code is null or
            // empty.
            if(!TextUtils.isEmpty(mCurrencyCode)) {
                display_price = Double.toString(mPrice) + " " + mCurrencyCode;
            }
        } else {
            // Virtual amounts are truncated to whole units, so 2.7 shows as "2" with the plural
            // name. Only a truncated value of exactly 1 uses the singular name.
            int price = (int) mPrice;
            if (this.getCurrency() == null) {
                // A currency that is not cached shows its code instead of its name.
                display_price = Integer.toString(price) + (TextUtils.isEmpty(mCurrencyCode) ? "" : " " + mCurrencyCode);
            } else if (price == 1) {
                display_price = Integer.toString(price) + " " + this.getCurrency().getNameSingular();
            } else {
                display_price = Integer.toString(price) + " " + this.getCurrency().getNamePlural();
            }
        }
        return display_price;
    }

    /**
     * @return The display price provided by the payment provider, or null.
     */
    public String getDisplayPrice() {
        return mDisplayPrice;
    }


    /**
     * Sets the display price.
     * @param displayPrice The display price.
     */
    public void setDisplayPrice(String displayPrice) {
        this.mDisplayPrice = displayPrice;
    }

    /**
     * @return True if price is a real money amount.
     */
    public boolean isRealMoney() {
        return mIsRealMoney;
    }

    @Override
    public boolean equals(Object object) {
        boolean returnValue = false;

        if (object != null && object instanceof Price) {
            Price other = (Price) object;
            if (this == other) {
                returnValue = true;
            } else {
                // Check values
                returnValue = true;
                if (other.getPriceAsDouble() != this.getPriceAsDouble()) {
                    returnValue = false;
                } else if (other.mCurrencyCode == null ? this.mCurrencyCode != null : !other.mCurrencyCode.equalsIgnoreCase(this.mCurrencyCode)) {
                    returnValue = false;
                }
            }
        }

        return returnValue;
    }

    @Override
    public int hashCode() {
        // Built from what equals compares: the amount and the currency code, ignoring its case.
        return HashCodeUtils.hash(23, Double.toString(mPrice) + (mCurrencyCode != null ? mCurrencyCode.toLowerCase(Locale.US) : null));
    }


    @Override
    public String toString() {
        return "[" + this.getClass().getSimpleName() + " (" + "price: " + mPrice + "; currencyCode: " + mCurrencyCode + "; isRealMoney: " + mIsRealMoney + ")]";
    }

}
