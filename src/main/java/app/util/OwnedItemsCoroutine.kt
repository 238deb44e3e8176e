package app.util

class OwnedItemsCoroutine(private val purchase: Purchase, private val items: ArrayList<String>) {
    fun run() {
        // onPurchaseFailed (the query finished) always fires first. onServiceUnavailable follows
        // only for an empty list.
        purchase.callback.onPurchaseFailed()
        if (items.size == 0) {
            purchase.callback.onServiceUnavailable()
        }
    }
}
