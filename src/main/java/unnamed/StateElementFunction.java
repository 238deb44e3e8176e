package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlinx.coroutines.ThreadContextElement;

/**
 * Visits the elements of a context: kind 0 hands each matching element the value saved
 * for it in the state, kind 1 saves the value each matching element returns.
 */
public final class StateElementFunction extends Lambda implements Function2 {
    public final int kind;

    /** The values saved for the context's thread context elements, read and written at position index. */
    public static final class ThreadState {
        public final CoroutineContext context;
        public final Object[] values;
        public int index;

        public ThreadState(CoroutineContext context, int size) {
            this.context = context;
            this.values = new Object[size];
        }
    }

    /**
     * Both kinds walk index forward by one per matching element. Kind 1 writes into values[index]
     * and kind 0 reads from it, so both passes must visit the elements in the same order for each
     * value to return to the element that produced it.
     */
    @Override
    public final Object invoke(Object state, Object element) {
        switch (this.kind) {
            case 0: {
                ThreadState threadState = (ThreadState) state;
                CoroutineContext.Element contextElement = (CoroutineContext.Element) element;
                // Elements that are not ThreadContextElements neither read nor write a slot, so index does not move for
                // them.
                if (contextElement instanceof ThreadContextElement) {
                    CoroutineContext context = threadState.context;
                    Object savedValue = threadState.values[threadState.index++];
                    ((ThreadContextElement) contextElement).restoreThreadContext(context, savedValue);
                }
                return threadState;
            }

            case 1: {
                ThreadState threadState = (ThreadState) state;
                CoroutineContext.Element contextElement = (CoroutineContext.Element) element;
                if (contextElement instanceof ThreadContextElement) {
                    CoroutineContext context = threadState.context;
                    Object newValue = ((ThreadContextElement) contextElement).updateThreadContext(context);
                    threadState.values[threadState.index++] = newValue;
                }
                return threadState;
            }

            default:
                throw null;
        }
    }

    public StateElementFunction(int kind) {
        super(2);
        this.kind = kind;
    }
}
