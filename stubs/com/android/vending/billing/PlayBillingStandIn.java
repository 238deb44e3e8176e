/*
 * Stand-in for the Play Store's billing service. It answers unpaid: it lists the items it sells
 * with their prices, owns nothing for the app, and lets no purchase go through (getBuyIntent
 * answers "billing unavailable" and only records the attempt). Only a test's own call to
 * markPurchased makes an item owned.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    private final Map<String, String> prices;
    private final List<String> owned = new ArrayList<>();
    public final List<String> purchaseAttempts = new ArrayList<>();

    /** prices: the items on sale, by SKU. */
    public PlayBillingStandIn(Map<String, String> prices) {
        this.prices = new LinkedHashMap<>(prices);
    }

    /** For a test only: makes the item owned, as if it had been paid. */
    public synchronized void markPurchased(String sku) {
        if (!owned.contains(sku)) {
            owned.add(sku);
        }
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
            Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (asked != null) {
            for (String sku : asked) {
                if (prices.containsKey(sku)) {
                    details.add(json(sku, "price", prices.get(sku)));
                }
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
            String type, String developerPayload) {
        purchaseAttempts.add(sku);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> items = new ArrayList<>(owned);
        ArrayList<String> data = new ArrayList<>();
        for (String sku : owned) {
            data.add(json(sku, "packageName", packageName));
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return answer;
    }

    private static String json(String sku, String key, String value) {
        try {
            return new JSONObject().put("productId", sku).put(key, value).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
