package app.util;

import a.b.a.C;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import e.a.L;

public final class BillingServiceConnection implements ServiceConnection {
    public final Purchase purchase;

    public BillingServiceConnection(Purchase purchase) {
        this.purchase = purchase;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.purchase.billingService = IInAppBillingService.Stub.asInterface(service);
        // A new query coroutine is launched only when AppUtils.isReady returns false for the
        // current queryJob, so repeated connections need not stack jobs.
        if (!AppUtils.isReady(this.purchase.queryJob)) {
            this.purchase.queryJob = C.a(this.purchase, L.b, null, new PurchaseConnectCoroutine(this, null), 2, null);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Callers must treat a null billingService as disconnected until onServiceConnected sets
        // it again.
        this.purchase.billingService = null;
    }
}
