/*
 * ShowcaseView subclass used in a fixed order: construct it, attach and show it with addToParent,
 * move it with changeTarget, and hide it with dismiss.
 */
package app.tour.showcase;

import android.app.Activity;
import android.view.ViewGroup;

import app.screen.PointProvider;

import com.github.amlcurran.showcaseview.ShowcaseView;

/**
 * The first-run tour overlay: a ShowcaseView that MainActivity builds itself, adds over the
 * content view and moves from button to button. Its own end button is hidden, as the tour is
 * stepped and closed through the Next, Previous and Close texts in tipsWrapper.
 */
public class TourSequence extends ShowcaseView {

    public TourSequence(Activity activity, boolean newStyle) {
        super(activity, newStyle);
        hideButton();
    }

    /**
     * Adds the tour to root at index and shows it at once.
     */
    public static void addToParent(TourSequence tour, ViewGroup root, int index) {
        // The index sets the overlay's stacking among the root's children; children later in the
        // list draw on top.
        root.addView(tour, index);
        // show is called only after the view is attached.
        tour.show();
    }

    public void changeTarget(PointProvider target, boolean animate) {
        // The highlight moves to the point target provides; animate is passed to setShowcase
        // unchanged.
        setShowcase(target, animate);
    }

    /**
     * Fades the tour out; it stays in its parent, hidden.
     */
    public void dismiss() {
        hide();
    }
}
