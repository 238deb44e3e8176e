package app.util;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

/* compiled from: Purchase.kt */
@DebugMetadata(c = "com.lorsabex.ugvassistant.utils.Purchase", f = "Purchase.kt", l = {207, 216}, m = "queryPurchasedItems")
public final class PurchaseQueryContinuation extends ContinuationImpl {
    // Frame for Purchase.queryPurchases. Its fields keep that method's locals across
    // suspension points.
    public Object result;
    public int label;
    public Object inventory;
    public Object continuationToken;
    public Object response;
    public Object itemList;
    public int index;
    public final Purchase this$0;

    public PurchaseQueryContinuation(Purchase this$0, Continuation completion) {
        super(completion);
        this.this$0 = this$0;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        // Setting the sign bit tells queryPurchases to resume with this frame instead of
        // allocating a new one. The low bits keep the resume point.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.queryPurchases(this);
    }
}
