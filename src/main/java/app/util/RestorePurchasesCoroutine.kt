/*
 * Reports the billing service as unavailable without querying anything.
 */
package app.util

class RestorePurchasesCoroutine(private val purchase: Purchase) {
    fun run() {
        purchase.callback.onServiceUnavailable()
    }
}
