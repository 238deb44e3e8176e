/*
 * Looks up prices for a fixed set of in-app SKUs through the bound billing service. It stores the
 * price of each SKU already keyed in purchase.purchasedSkus into purchase.skuPrices, then hands
 * off to purchase.queryPurchases().
 */
package app.util

import android.os.Bundle
import android.os.RemoteException
import com.android.vending.billing.IInAppBillingService
import org.json.JSONException
import org.json.JSONObject

class PurchaseConnectCoroutine(private val connection: BillingServiceConnection) {
    suspend fun run() {
        val purchase = connection.purchase
        val billing_service: IInAppBillingService? = purchase.billingService
        // Without a service the lookup is skipped and skuPrices stays unchanged.
        if (billing_service != null) {
            // Look up the prices of the known SKUs before querying owned items
            val skuList = ArrayList<String>()
            skuList.add("ugv_donate_1_dollar")
            skuList.add("ugv_donate_2_dollar")
            skuList.add("ugv_donate_3_dollar")
            skuList.add("ugv_donate_4_dollar")
            skuList.add("ugv_donate_5_dollar")
            skuList.add("ugv_donate_10_dollar")
            skuList.add("ugv_item_logo")
            val querySkus = Bundle()
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList)
            try {
                val skuDetails = billing_service.getSkuDetails(3, purchase.activity.getPackageName(), "inapp", querySkus)
                if (skuDetails != null) {
                    // A missing code reads as -1, so only an explicit 0 counts as success.
                    val response = skuDetails.getInt("RESPONSE_CODE", -1)
                    if (response == 0) {
                        val detail_list = skuDetails.getStringArrayList("DETAILS_LIST")
                        if (detail_list != null) {
                            try {
                                // A malformed entry ends the loop but keeps the prices already
                                // stored.
                                for (jsonStuff in detail_list) {
                                    val details = JSONObject(jsonStuff)
                                    val sku = details.getString("productId")
                                    // Only SKUs already keyed in purchasedSkus get a price, and
                                    // any others in the reply are ignored.
                                    if (purchase.purchasedSkus.containsKey(sku)) {
                                        val price = details.getString("price")
                                        purchase.skuPrices.put(sku, price)
                                    }
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            } catch (e: RemoteException) {
                // do nothing
            }
        }
        // Runs even when the service is null or the lookup failed, so owned items are still
        // queried.
        purchase.queryPurchases()
    }
}
