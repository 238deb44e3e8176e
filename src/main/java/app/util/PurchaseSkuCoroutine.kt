/*
 * Asks the billing service for a buy intent for one in-app SKU. When the reply carries both a
 * PendingIntent and response code 0, it launches that intent from the activity. Errors from the
 * service or from the launch are printed and otherwise dropped.
 */
package app.util

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.os.RemoteException

class PurchaseSkuCoroutine(private val purchase: Purchase, private val sku: String) {
    fun run() {
        try {
            val buy_intent_bundle = purchase.billingService!!.getBuyIntent(
                3, purchase.activity.getPackageName(),
                sku,
                "inapp",
                "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ"
            )
            if (buy_intent_bundle != null) {
                val pending_intent = buy_intent_bundle.getParcelable<PendingIntent>("BUY_INTENT")
                if (pending_intent != null) {
                    // An absent code reads as -1, and only 0 starts the flow.
                    val response = buy_intent_bundle.getInt("RESPONSE_CODE", -1)
                    if (response == 0) {
                        // The outcome arrives in the activity's onActivityResult with request code
                        // 143.
                        purchase.activity.startIntentSenderForResult(
                            pending_intent.intentSender,
                            143,
                            Intent(),
                            0,
                            0,
                            0
                        )
                    }
                }
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        } catch (e: IntentSender.SendIntentException) {
            e.printStackTrace()
        }
    }
}
