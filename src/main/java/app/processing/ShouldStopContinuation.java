/*
 * Continuation of a suspended ensureStorageSpace call on VideoRecorderWrapper. It keeps the resume
 * label and the resumed result, and when resumed it calls ensureStorageSpace again with itself, so
 * that method can pick up from the saved state.
 */
package app.processing;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(c = "com.lorsabex.ugvassistant.VideoRecorderWrapper", f = "VideoRecorderWrapper.kt", l = {274, 275}, m = "shouldStopVideoRecordingTimer")
public final class ShouldStopContinuation extends ContinuationImpl {

    public Object s;
    // Holds the value this continuation was last resumed with.
    public Object result;
    // Marks which suspension point ensureStorageSpace resumes from.
    public int label;
    public final VideoRecorderWrapper controller;

    public ShouldStopContinuation(VideoRecorderWrapper controller, Continuation completion) {
        super(completion);
        this.controller = controller;
    }

    // Stores the resumed result and sets the sign bit of label, then re-enters
    // ensureStorageSpace with this continuation.
    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.controller.ensureStorageSpace(this);
    }
}
