/*
 * Wraps Google Play's in-app billing service for one activity. The constructor binds the service
 * through BillingServiceConnection. queryPurchases asks it for owned items, marks them in
 * purchasedSkus and applies them on the main thread. purchase runs one PurchaseSkuCoroutine at a
 * time, and handleActivityResult records what the purchase flow returned. Callbacks and toasts are
 * launched in this scope on the main dispatcher. release unbinds the service and cancels every
 * job, so it must be called when the activity is done.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.RemoteException
import com.android.vending.billing.IInAppBillingService
import com.lorsabex.ugvassistant.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import kotlin.coroutines.CoroutineContext

/** Manages the connection to Google Play. */
class Purchase(val activity: Activity, val callback: PurchaseCallback) :
    CoroutineScope {
    // Called by Purchase.
    interface PurchaseCallback {
        fun onServiceUnavailable()
        fun onLogoPurchased()
        fun onPurchaseFailed()
    }

    // Parent job of the coroutines started in this scope.
    private val supervisorJob: Job = SupervisorJob()
    /**
     * By default launch runs on the main thread, and under a supervisor a failing child does not
     * cancel its siblings; cancelling supervisorJob stops all of them.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + supervisorJob

    /**
     * Reached when the owned-items query returns a non-zero code: every SKU is reset to not owned,
     * then the callback and an error toast each run in their own coroutine.
     */
    private fun restorePurchases() {
        purchasedSkus["ugv_donate_1_dollar"] = false
        purchasedSkus["ugv_donate_2_dollar"] = false
        purchasedSkus["ugv_donate_3_dollar"] = false
        purchasedSkus["ugv_donate_4_dollar"] = false
        purchasedSkus["ugv_donate_5_dollar"] = false
        purchasedSkus["ugv_donate_10_dollar"] = false
        purchasedSkus["ugv_item_logo"] = false
        launch {
            callback.onServiceUnavailable()
        }
        launch {
            AppUtils.postLongToast(R.string.restoring_purchase_error)
        }
    }

    /**
     * Cancelling the supervisor also drops any callback or toast coroutines still queued.
     */
    fun release() {
        activity.unbindService(connection)
        queryJob?.cancel()
        purchaseJob?.cancel()
        supervisorJob.cancel()
    }

    /** Applies the purchases restored from Google Play. */
    private suspend fun ownedItems(purchases: ArrayList<String>?) {
        // A JSON error stops the loop for the remaining entries, but OwnedItemsCoroutine still
        // gets the full list.
        if (purchases == null) return
        var name: String
        try {
            for (purchaseData in purchases) {
                val purchase = JSONObject(purchaseData)
                name = purchase.getString("productId") ?: continue
                if (name == "ugv_item_logo") {
                    AppUtils.enabled = true
                    callback.onLogoPurchased()
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        OwnedItemsCoroutine(this, purchases).run()
    }

    /**
     * All false until queryPurchases or handleActivityResult marks them. Insertion order is kept,
     * so getDonationSkus lists the donations in this order.
     */
    val purchasedSkus = linkedMapOf(
        "ugv_donate_1_dollar" to false,
        "ugv_donate_2_dollar" to false,
        "ugv_donate_3_dollar" to false,
        "ugv_donate_4_dollar" to false,
        "ugv_donate_5_dollar" to false,
        "ugv_donate_10_dollar" to false,
        "ugv_item_logo" to false
    )
    /**
     * Display prices, keyed and ordered like purchasedSkus.
     */
    @JvmField
    val skuPrices = linkedMapOf(
        "ugv_donate_1_dollar" to "0.99$",
        "ugv_donate_2_dollar" to "1.99$",
        "ugv_donate_3_dollar" to "2.99$",
        "ugv_donate_4_dollar" to "3.99$",
        "ugv_donate_5_dollar" to "4.99$",
        "ugv_donate_10_dollar" to "9.49$",
        "ugv_item_logo" to "1.99$"
    )
    private val connection: BillingServiceConnection = BillingServiceConnection(this)
    private var purchaseJob: Job? = null

    @JvmField
    var billingService: IInAppBillingService? = null
    @JvmField
    var queryJob: Job? = null

    /**
     * Known ids are marked owned. The logo sets AppUtils.enabled and notifies the callback, any
     * other known id gets a thank-you toast, and unknown ids are ignored.
     */
    fun handleActivityResult(data: Intent) {
        val response = data.getStringExtra("INAPP_PURCHASE_DATA")
        response?.let {
            try {
                val jsonPurchaseInfo = JSONObject(it)
                val productId = jsonPurchaseInfo.getString("productId") ?: return
                if (purchasedSkus.containsKey(productId)) {
                    if (purchasedSkus.containsKey(productId)) purchasedSkus[productId] = true
                    if (productId == "ugv_item_logo") {
                        AppUtils.enabled = true
                        launch {
                            callback.onLogoPurchased()
                        }
                    } else {
                        launch {
                            AppUtils.postLongToast(R.string.donate_thank_you)
                        }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    fun purchase(sku: String) {
        billingService?.let {
            // A new purchase starts only when AppUtils.isReady returns false for purchaseJob;
            // otherwise a please-wait toast is shown. With no bound service, nothing happens.
            if (!AppUtils.isReady(purchaseJob)) {
                purchaseJob = launch(Dispatchers.IO) {
                    PurchaseSkuCoroutine(this@Purchase, sku).run()
                }
            } else {
                AppUtils.postShortToast(R.string.please_wait)
            }
        }
    }

    /** Query the market service for purchases */
    suspend fun queryPurchases() {
        billingService?.let {
            try {
                // Billing API version 3, in-app items and a null continuation token, so only the
                // first page of purchases is read.
                val ownedItems = it.getPurchases(
                    3,
                    activity.packageName,
                    "inapp",
                    null
                )
                ownedItems?.let {
                    // A missing key gives -1, which, like any non-zero code, leads to
                    // restorePurchases.
                    val response = ownedItems.getInt("RESPONSE_CODE", -1)
                    if (response == 0) {
                        val ownedSkus =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST")
                                ?: return
                        val purchaseData =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST") ?: return
                        val purchaseDataSize = purchaseData.size
                        var ownedSku: String
                        // The two lists are parallel: SKU i belongs to data entry i. SKUs not
                        // listed in purchasedSkus are skipped.
                        for (i in 0 until purchaseDataSize) {
                            ownedSku = ownedSkus[i]
                            if (purchasedSkus.containsKey(ownedSku))
                                purchasedSkus[ownedSku] = true
                        }
                        withContext(Dispatchers.Main) {
                            ownedItems(purchaseData)
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            restorePurchases()
                        }
                    }
                }
            } catch (e: RemoteException) {
            }
        }
    }

    fun getDonationSkus(): LinkedHashMap<String, Boolean> {
        // Copies purchasedSkus in order without the logo, leaving the six donation SKUs with their
        // flags; editing the copy leaves purchasedSkus unchanged.
        return linkedMapOf(*purchasedSkus.toList().toTypedArray()).also { it.remove("ugv_item_logo") }
    }

    fun isLogoPurchased(): Boolean {
        // Never null, since the logo key is set at construction and restorePurchases keeps it.
        return purchasedSkus["ugv_item_logo"]!!
    }

    init {
        val intent = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
        // connection is declared above this block, so it is already set here. If binding cannot
        // start, the callback hears at once, before the constructor returns.
        if (!activity.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            callback.onServiceUnavailable()
        }
    }
}
