/*
 * Connects the SDK's store-front base to the Amazon in-app purchasing library, with an anonymous
 * observer receiving every asynchronous Amazon response. startup loads the saved purchase-history
 * offset from a JSON file in the cache directory, registers the observer, then asks for the user
 * id and for prices of catalog items. purchase starts an Amazon request and stores the item's
 * variant code, extra properties and tracking id in LocalStorage under the returned request id.
 * The observer later reads that data back by the same id to build the purchase. Restoring pages
 * through purchase updates from the saved offset and writes the new offset back once the last page
 * arrives.
 */
package com.meldelix.sdk.economy.stores.amazon;

import android.app.Activity;
import android.content.Intent;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyEventManager;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.stores.BaseStoreFront;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works on two shared fields, mRequestId and mOffset, which purchase and restore calls set and the
 * observer callbacks read.
 */
public class AmazonStoreFront extends BaseStoreFront {
    private final static String LOG_TAG = AmazonStoreFront.class.getSimpleName();

    // Config Fields
    private static final String AMAZON_CONFIG_JSON = "amazon_config.json";
    /**
     * Key under which the purchase-updates offset is stored as a string in the cache-directory
     * config file.
     */
    private static final String JSON_FIELD_OFFSET = "offset";

    // Variables
    private BasePurchasingObserver mPurchasingObserver;
    /**
     * Id of the most recent purchase or restore request; a newer request overwrites it, so a
     * purchase response for an earlier request fails the id match and is reported as an error.
     */
    private String mRequestId;
    /**
     * Position in the Amazon purchase-updates history; loaded from the config file, advanced by
     * each response page and persisted after the last page.
     */
    private Offset mOffset;

    /**
     * Synchronized together with the null check below so two concurrent startups cannot register
     * two observers.
     */
    @Override
    public synchronized void startup() {
        if (mPurchasingObserver == null) {
            // Runs before any request is sent so mOffset is set before a restore can use it.
            loadConfig();
            mPurchasingObserver = new BasePurchasingObserver(getContext()) {

                @Override
                public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
                    // A null response or FAILED status reports FailedToRestore; otherwise every
                    // receipt on the page is recorded as a purchase.
                    if (response != null && PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED != response.getPurchaseUpdatesRequestStatus()) {
                        for (Receipt r : response.getReceipts()) {
                            processReceipt(r.getPurchaseToken(), r.getSku(), response.getUserId());
                        }
                        // Stored before deciding on the next page so a follow-up request continues
                        // where this page ended.
                        mOffset = response.getOffset();

                        // With two pages, the first has isMore true and triggers another request
                        // from the new offset; the second writes the config and notifies the
                        // listener, so the listener hears of the restore only once.
                        if (response.isMore()) {
                            restoreNonConsumablePurchases();
                        } else {
                            writeConfig();
                            getListener().onRestoreNonConsumablePurchasesInitiated();
                        }
                    } else {
                        getListener().onRestoreNonConsumablePurchasesError(EconomyErrorCode.FailedToRestore, "An unknown server error occurred");
                    }
                }

                @Override
                public void onPurchaseResponse(PurchaseResponse purchaseResponse) {

                    // If there is no purchase response, we can't get much information, report error.
                    if (purchaseResponse == null) {
                        onError(null);
                    } else {
                        // If the requestId does not match the response, report an error.
                        if (mRequestId == null || purchaseResponse == null || !mRequestId.equals(purchaseResponse.getRequestId())) {
                            Receipt receipt = purchaseResponse == null ? null : purchaseResponse.getReceipt();
                            onError(receipt);
                            return;
                        }

                        Receipt receipt = purchaseResponse.getReceipt();

                        // Get the PURCHASE Tracking ID so we can use it to send out events
                        String trackingIdentifier = LocalStorage.getInstance().getEventTrackingIdentifierFromQueueTable(purchaseResponse.getRequestId());

                        // SUCCESSFUL and ALREADY_ENTITLED both lead to processReceipt, so an item
                        // the user already owns is recorded as a purchase too.
                        switch (purchaseResponse.getPurchaseRequestStatus()) {
                            case SUCCESSFUL:
                            case ALREADY_ENTITLED:
                                String token = receipt.getPurchaseToken();
                                String sku = receipt.getSku();
                                processReceipt(token, sku, purchaseResponse.getUserId());
                                break;
                            case FAILED:
                            case INVALID_SKU:
                                // FAILED and INVALID_SKU share this branch; the SKU stays UNKNOWN
                                // when no receipt came back.
                                sku = "UNKNOWN";
                                if (receipt != null) {
                                    sku = receipt.getSku();
                                }
                                EconomyLog.d(LOG_TAG, "Amazon Purchase Response failed due to INVALID_SKU");
                                // Look up the item by SKU, and by variant code if one was stored
                                String itemVariantCode = LocalStorage.getInstance().getItemPurchaseVariantCode(purchaseResponse.getRequestId());
                                Item item = null;
                                // A variant code stored at purchase time narrows the catalog
                                // lookup to that variant; without one the item is found by SKU
                                // alone and may be null.
                                if(itemVariantCode != null) {
                                    item = LocalStorage.getInstance().getCatalog().getItemBySkuAndVariantCode(sku, itemVariantCode);
                                } else {
                                    item = LocalStorage.getInstance().getCatalog().getItemBySku(sku);
                                }
                                // Send out Purchase Payment Failed Message
                                EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(trackingIdentifier,
                                        PurchaseTrackingEvent.PurchaseEventName.PAYMENT_FAILED,
                                        null, "Amazon Purchase Response failed due to INVALID_SKU",
                                        null, -1, null));
                                // Failed Purchase Update
                                createFailedPurchase(null, sku, item, purchaseResponse.getPurchaseRequestStatus().toString(), trackingIdentifier);
                                // The listener receives InvalidItemSKU for both FAILED and
                                // INVALID_SKU statuses.
                                getListener().onPurchaseError(sku, EconomyErrorCode.InvalidItemSKU, "Amazon Purchase Response failed due to INVALID_SKU");
                                break;
                            // Any other status is reported as an unknown error without a SKU.
                            default:
                                onError(null);
                        }
                    }
                }

                // Shared by purchase responses and restore pages; the variant code, additional
                // properties and tracking id are all looked up by mRequestId, the key purchase
                // stored them under.
                private void processReceipt(String token, String sku, String userId) {
                    EconomyLog.d(LOG_TAG, "Amazon Purchase Response successful! sku: " + sku + " token: " + token);
                    EconomyTrackHelper.logRealMoneyPurchaseSuccess();

                    // Get the Variant Code
                    String itemVariantCode = LocalStorage.getInstance().getItemPurchaseVariantCode(mRequestId);
                    // Get Additional Properties
                    JSONObject additionalPropertiesJSONObject = LocalStorage.getInstance().getItemPurchaseAdditionalProperties(mRequestId);
                    // Get tracking Identifier
                    String externalTrackingIdentifier = LocalStorage.getInstance().getEventTrackingIdentifierFromQueueTable(mRequestId);

                    // Send out Purchase Payment Completed Event
                    try {
                        // The event carries the store token as storefront_response; if building
                        // that JSON throws, the catch queues the same event without the payload.
                        EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(externalTrackingIdentifier,
                                PurchaseTrackingEvent.PurchaseEventName.PAYMENT_COMPLETED,
                                new JSONObject().put("storefront_response", token),
                                "Amazong Purchase Response failed due to INVALID_SKU",
                                null, -1, null));
                    } catch (JSONException e) {
                        // should never get here
                        EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(externalTrackingIdentifier,
                                PurchaseTrackingEvent.PurchaseEventName.PAYMENT_COMPLETED,
                                null, "Amazon Purchase Response failed due to INVALID_SKU",
                                null, -1, null));
                    }

                    // The purchase record combines the receipt's token, SKU and user id with the
                    // data stored for the request, and is handed to createPurchase with the same
                    // request id.
                    RealMoneyPurchase realMoneyPurchase = new RealMoneyPurchase(sku, itemVariantCode, mRequestId, null, token, userId, additionalPropertiesJSONObject, externalTrackingIdentifier);
                    createPurchase(realMoneyPurchase, mRequestId);
                }

                // Reports UnknownError, with the SKU only when a receipt is available.
                private void onError(Receipt receipt) {
                    getListener().onPurchaseError(receipt == null ? null : receipt.getSku(), EconomyErrorCode.UnknownError, "Error completing purchase");
                }

                @Override
                public void onGetUserIdResponse(GetUserIdResponse response) {
                    // Only a null or unsuccessful response changes the flag; a successful one
                    // leaves billing support as it was.
                    if (response == null || response.getUserIdRequestStatus() != GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                        mIsBillingSupported = false;
                    }
                }

                @Override
                public void onItemDataResponse(ItemDataResponse response) {
                    // SUCCESSFUL_WITH_UNAVAILABLE_SKUS is accepted as well; SKUs Amazon could not
                    // supply are simply absent from the item data.
                    if (response != null && (response.getItemDataRequestStatus()
                            == ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
                            || response.getItemDataRequestStatus()
                            == ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS)) {
                        Map<String, Price> prices = new HashMap<String, Price>();
                        Map<String, com.amazon.inapp.purchasing.Item> data = response.getItemData();
                        for(com.amazon.inapp.purchasing.Item item : data.values()) {
                            // Only the display string carries Amazon's price; the amount is 0, the
                            // currency code null and the price marked as real money.
                            prices.put(item.getSku(), new Price(0, null, true, item.getPrice()));
                        }
                        LocalStorage.getInstance().updatePricesFromPaymentProvider(prices);
                    } else {
                        EconomyLog.i(LOG_TAG, "Amazon returned with no SKUS");
                    }
                }
            };

            // Registered before the requests below so their responses reach this observer.
            PurchasingManager.registerObserver(mPurchasingObserver);
            PurchasingManager.initiateGetUserIdRequest();
            updateItemPrices();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPurchasingObserver = null;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for every request code, so activity results are never consumed by this
        // store front.
        return false;
    }

    @Override
    public void purchase(Item item, Activity activity, Map<String, String> additionalProperties, String externalTrackingIdentifier) {
        // Attempt to make the purchase through the store
        if (isBillingSupported()) {
            // The returned id becomes mRequestId before the purchase info is stored under it
            // below, so the observer can match the response and find that info.
            mRequestId = PurchasingManager.initiatePurchaseRequest(item.getSku());
            // Persist the Additional Properties
            JSONObject additionalPropertiesJsonObject = null;
            // Each property becomes a string field of the stored JSON object; with no properties
            // null is stored.
            if (additionalProperties != null) {
                additionalPropertiesJsonObject = new JSONObject(additionalProperties);
            }

            // Send off Purchase Payment Initiated Message
            EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(externalTrackingIdentifier,
                    PurchaseTrackingEvent.PurchaseEventName.PAYMENT_INITIATED,
                    null, null,
                    item, 1, null));

            LocalStorage.getInstance().addItemPurchaseInfo(item.getSku(), item.getVariantCode(), mRequestId, additionalPropertiesJsonObject, externalTrackingIdentifier);
        } else {
            // The item may be null here, in which case the error carries no SKU.
            getListener().onPurchaseError(item != null ? item.getSku() : null, EconomyErrorCode.BillingNotSupported, "Billing is not supported");
        }
    }

    @Override
    public void closePurchase(RealMoneyPurchase realMoneyPurchase) {}
    @Override
    public int getActivityRequestCode() {
        return -1;
    }

    @Override
    public void updateItemPrices() {
        EconomyLog.i(LOG_TAG,"fetchItemInfo method called");
        Set<String> skus = new HashSet<String>();
        // Only non-null items available for real-money purchase are queried; the set collapses
        // duplicate SKUs and no request is sent when none qualify.
        for (Item item : LocalStorage.getInstance().getCatalog().getItems()) {
            if (item != null && item.isRealPurchaseAvailable()) {
                skus.add(item.getSku());
            }
        }
        if (!skus.isEmpty()) {
            PurchasingManager.initiateItemDataRequest(skus);
        }
    }

    @Override
    public void restoreNonConsumablePurchases() {
        // Requests the page of purchase updates starting at mOffset and replaces mRequestId with
        // this request's id.
        mRequestId = PurchasingManager.initiatePurchaseUpdatesRequest(mOffset);
    }

    /**
     * Falls back to Offset.BEGINNING and rewrites the file when the file is missing or reading or
     * parsing it throws.
     */
    private void loadConfig() {
        File configFile = new File(getContext().getCacheDir(), AMAZON_CONFIG_JSON);
        if(configFile.exists()) {
            try {
                String fileContents = readFile(configFile);
                String offsetString = (new JSONObject(fileContents)).optString(JSON_FIELD_OFFSET);
                if(offsetString != null) {
                    mOffset = Offset.fromString(offsetString);
                    return;
                }
            } catch (Exception e) {
                // Do Nothing
            }
        }
        mOffset = Offset.BEGINNING;
        writeConfig();
    }

    private void writeConfig() {
        try {
            File configFile = new File(getContext().getCacheDir(), AMAZON_CONFIG_JSON);
            // An existing file is deleted and recreated before writing; any exception is
            // swallowed, leaving the offset in memory but unsaved.
            if(configFile.exists()) {
                configFile.delete();
                configFile.createNewFile();
            }

            FileWriter writer = new FileWriter(configFile);
            try {
                JSONObject configJson = new JSONObject();
                configJson.put(JSON_FIELD_OFFSET, mOffset.toString());
                writer.write(configJson.toString());
                writer.flush();
            } finally {
                // Closes the writer even when building or writing the JSON throws.
                writer.close();
            }
        } catch (Exception e) {
            // Do Nothing
        }
    }

    /**
     * Appends the platform line separator after every line, including the last, so the text
     * carries trailing whitespace that the JSON parser ignores.
     */
    private String readFile(File file) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            String ls = System.getProperty("line.separator");

            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append(ls);
            }

            return stringBuilder.toString();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
}
