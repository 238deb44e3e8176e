/*
 * Stand-in for the Play Store's billing service. It answers unpaid: it lists the items it sells
 * with their prices and owns nothing for the app. For an item it sells, getBuyIntent hands back
 * the store's purchase screen as a PendingIntent, which is not rebuilt: nothing is bought there,
 * and a purchase result reaches the app only when the host hands one in. Only a test's own call
 * to markPurchased makes an item owned.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;

    private final Context context;
    private final Map<String, String> prices;
    private final List<String> owned = new ArrayList<>();

    /** prices: the items on sale, by SKU. */
    public PlayBillingStandIn(Context context, Map<String, String> prices) {
        this.context = context;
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
                    // Each detail carries only productId and price, and type is not checked;
                    // Play's details also give the item's type, title and description.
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
        Bundle answer = new Bundle();
        if (!prices.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return answer;
        }
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending").putExtra("productId", sku);
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sku.hashCode(),
                purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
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
        // No INAPP_DATA_SIGNATURE_LIST is added, unlike Play, which signs each purchase, and each
        // purchase's data holds only productId and packageName, without Play's purchaseToken or
        // purchaseState.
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
