/*
 * Connects Android service binding to a Purchase. On connect it stores the billing interface in
 * the purchase and starts a purchase-query coroutine on the IO dispatcher, scoped to that
 * Purchase, with its job kept in purchase.queryJob. On disconnect it clears the interface.
 */
package app.util;


import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class BillingServiceConnection implements ServiceConnection {
    public final Purchase purchase;

    public BillingServiceConnection(Purchase purchase) {
        this.purchase = purchase;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.purchase.billingService = IInAppBillingService.Stub.asInterface(service);
        // A new query starts only when AppUtils.isReady returns false for the current queryJob,
        // and the new job replaces the stored one.
        if (!AppUtils.isReady(this.purchase.queryJob)) {
            this.purchase.queryJob = BuildersKt.launch(this.purchase, Dispatchers.getIO(), CoroutineStart.DEFAULT,
                    (scope, continuation) -> new PurchaseConnectCoroutine(this).run(continuation));
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Callers then see a null billingService until the next onServiceConnected.
        this.purchase.billingService = null;
    }
}
