package unnamed;

import e.a.b.y;
import e.a.pa;
import e.a.w;

/**
 * Visits the elements of a context: kind 0 hands each matching element the value saved
 * for it in the state, kind 1 saves the value each matching element returns.
 */
public final class StateElementFunction extends d.d.b.e_2 implements d.d.a.b_2 {
    public final int kind;

    /**
     * Both kinds walk index b forward by one per matching element. Kind 1 writes into a[b] and
     * kind 0 reads from it, so both passes must visit the elements in the same order for each
     * value to return to the element that produced it.
     */
    @Override
    public final Object a(Object state, Object element) {
        switch (this.kind) {
            case 0: {
                y threadState = (y) state;
                d.b.f_2.a_2 contextElement = (d.b.f_2.a_2) element;
                // Elements that are not pa neither read nor write a slot, so b does not move for
                // them.
                if (contextElement instanceof pa) {
                    d.b.f_2 context = threadState.a();
                    Object savedValue = threadState.a[threadState.b++];
                    ((w) contextElement).a(context, savedValue);
                }
                return threadState;
            }

            case 1: {
                y threadState = (y) state;
                d.b.f_2.a_2 contextElement = (d.b.f_2.a_2) element;
                if (contextElement instanceof pa) {
                    d.b.f_2 context = threadState.a();
                    Object newValue = ((w) contextElement).a(context);
                    threadState.a[threadState.b++] = newValue;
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
