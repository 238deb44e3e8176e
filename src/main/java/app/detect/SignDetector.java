/*
 * Finds road signs in two side regions of camera frames with two stages of OpenCV cascade
 * classifiers, then speaks and displays them. detectFirstRegion and detectSecondRegion call
 * detectAll, which runs every first-stage classifier on its own thread and waits on a latch.
 * detectInRegion then runs each matching second-stage classifier on a further thread for every
 * candidate and confirms hits by colour coverage, a template comparison or, for speed limits,
 * Firebase text recognition. Confirmed signs go to the TtsManager and to showSign, which posts
 * view changes to the main thread, animates the sign in with animateSignTo and reports drawable
 * ids to AppService. Image views keep their current drawable id as their tag, with 0 for none.
 * initRegions must run before either detect method because it creates the frames and region
 * rectangles.
 */
package app.detect;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.processing.ControllerListener;
import app.ui.fade.HistoryAnimateRunnable;
import app.ui.fade.SignHistoryView;
import app.util.AppUtils;
import app.util.Preferences;

import androidx.core.util.Preconditions;

import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

import com.lorsabex.ugvassistant.AppService;
import com.lorsabex.ugvassistant.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

public class SignDetector {
    /**
     * The three-digit limits come first because recognizeText takes the first value contained in
     * the text: "110" contains "10", so with the two-digit values first it would be read as 10.
     * Entries must parse as int, and showSign looks up a drawable named "s" plus the value.
     */
    public final static String[] speedValues = new String[]{"100","110","120","130","140","10", "20", "30", "40","50", "60", "70", "80", "90"};
    /**
     * A first-stage id equal to this sends its candidates to second-stage ids 0, 1 and 2; every
     * other first-stage id uses 3 and 4.
     */
    private final static int SIGN_MAIN = 7;

    /**
     * frame and grayFrame feed the first region, frame2 and grayFrame2 the second. The gray Mats
     * are searched by the cascades and the colour ones are cropped for colour checks and text
     * recognition. initRegions creates all four empty.
     */
    public Mat frame, grayFrame, frame2, grayFrame2;

    /**
     * The start points are the offsets added to detections, which are found in region-local
     * coordinates, to bring them back into frame coordinates.
     */
    public Point firstRegionStart, firstRegionEnd, secondRegionStart, secondRegionEnd;
    public Rect firstRegion, secondRegion;

    /**
     * Keyed by sign id. The unsuffixed arrays are the first stage and the ones ending in 2 the
     * second stage, front for the first region and rear for the second; loadClassifiers fills a
     * pair together.
     */
    public SparseArray<CascadeClassifier> frontClassifiers, frontClassifiers2,
        rearClassifiers, rearClassifiers2;

    /**
     * Each holds the last scheduled hide so that a newer sign can cancel it before it fires:
     * pendingHideRunnable for the centre speed image, hideTopRunnable for the first slot and
     * hideSideRunnable for the second.
     */
    public Runnable pendingHideRunnable;
    public Runnable hideSideRunnable;
    public Runnable hideTopRunnable;
    public Thread workerThread, workerThread2;
    public Context context;
    public View rootView;
    public SignHost host;

    /**
     * Tags are set to 0 in the constructor and then hold the drawable id on display; showSign
     * reads them with an int cast, so each tag must stay an Integer.
     */
    public ImageView speedNotifyImage, speedNotifyImage2, speedConstImage;
    public RelativeLayout overlayLayout;
    public SignHistoryView signHistory;

    /**
     * Null until the first recognition starts; detectInRegion starts another only when this one is
     * complete or cancelled, so at most one runs at a time.
     */
    public Task<FirebaseVisionText> recognitionTask = null;

    /**
     * Lower and upper HSV bounds in pairs, read by countInRanges; colorRanges checks second-stage
     * id 0 and colorRanges2 checks ids 2 and 3.
     */
    public List<Scalar> colorRanges, colorRanges2;

    public boolean featureEnabled;
    public TtsManager speaker;
    /**
     * Starting at construction time does not block the first speed sign, because its drawable id
     * never equals the initial tag 0.
     */
    public long lastShowTime = System.currentTimeMillis();

    /**
     * Each template is compared with absdiff against a 50 by 50 Otsu-thresholded centre crop, so
     * every entry must have that size and the same type.
     */
    public List<Mat> templates;


    /**
     * Declares no methods, yet showSign casts host to ControllerListener to reach
     * controller.service, so any host passed in must be one or that cast throws
     * ClassCastException.
     */
    public interface SignHost{
    }

    /**
     * Starts text recognition on the bitmap of a candidate speed-limit sign and returns at once;
     * the success listener later announces and shows the first matching limit with signNum 4 at
     * the given view position and size. Being synchronized on the detector, it shares its lock
     * with the check in detectInRegion that decides whether to call it. Only a success listener is
     * added, so a failed task shows nothing.
     */
    public final synchronized void recognizeText(Bitmap bitmap, int xPos, int yPos, int w, int h) {
        FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(bitmap);

        FirebaseVisionTextRecognizer detector = FirebaseVisionTextRecognizer.create(
                FirebaseVision.getInstance(),
                null,
                true);
        // Throws IllegalArgumentException when neither recognizer exists; when both do, the
        // on-device one is chosen below.
        Preconditions.checkArgument(detector.onDeviceRecognizer != null || detector.cloudRecognizer != null, "Either on-device or cloud text recognizer should be enabled.");
        Task<FirebaseVisionText> task;
        if (detector.onDeviceRecognizer != null) {
            task = detector.onDeviceRecognizer
                    .processImage(image);
        } else  {
            task =  detector.cloudRecognizer
                    .processImage(image);
        }
        // Tasks deliver a listener added without an executor on the main thread; from there it
        // reads speaker and calls showSign, which posts its own view work as well.
        task.addOnSuccessListener(
                        result -> {
                            String resultText = result.getText();
                            for (String str: speedValues) {
                                // Text containing a comma or a Cyrillic or Latin m is dropped
                                // whole, so a reading such as "50 m" never becomes a limit. The
                                // check sits inside the loop and gives the same answer on each
                                // pass.
                                if (!resultText.contains(",") && !resultText.contains("м") && !resultText.contains("m")) {
                                    // Maps a letter O to zero and drops spaces, so "6O" or "6 0"
                                    // both become "60" and match 60; repeating this on later
                                    // passes changes nothing.
                                    resultText = resultText.replace("O", "0").replace(" ", "");
                                    if (resultText.contains(str)) {
                                        int value = Integer.parseInt(str);
                                        speaker.announceSign(4, value);
                                        showSign(4, xPos, yPos, w, h, value);
                                        break;
                                    }
                                }
                            }
                        });
        // Stored while still running, so detectInRegion sees it is not complete and skips starting
        // another.
        recognitionTask = task;
    }

    /**
     * Converts a pixel length to a percentage of viewHeight. With viewHeight 1280, a length of
     * 70 gives about 5.47.
     */
    public final double percentOfBase(double value) {
        return (100.0/AppUtils.viewHeight)*value;
    }

    /**
     * Overwrites mat in place with its first channel, since countNonZero needs a single channel,
     * so the caller's Mat is changed. The count of nonzero pixels then goes to AppUtils.mapRange
     * with the bounds 0 to width times height and 0 to 100.
     */
    public final double percentNonZero(Mat mat) {
        Core.extractChannel(mat, mat, 0);
        double nonZero = Core.countNonZero(mat);
        return AppUtils.mapRange(0.0, nonZero, mat.width() * mat.height(), 0.0, 100.0);
    }

    // ranges holds pairs of lower and upper HSV bounds
    public final List<Integer> countInRanges(Mat img, List<Scalar> ranges) {
        List<Integer> percentages = new ArrayList<>();
        Mat resultMat;
        // The loop steps by two, with i as the lower bound and i+1 as the upper, so each pair
        // gives one entry: four scalars give two percentages. An odd count throws
        // IndexOutOfBoundsException on the last get.
        for (int i = 0; i < ranges.size(); i++) {
            // A fresh clone on each pass because inRange overwrites resultMat with a mask, losing
            // the HSV data the next pair needs; the mask is 255 where a pixel lies inside both
            // bounds.
            resultMat = img.clone();
            Scalar lowScale = ranges.get(i);
            Scalar highScale = ranges.get(i + 1);
            Imgproc.cvtColor(resultMat, resultMat, Imgproc.COLOR_RGB2HSV);
            Core.inRange(resultMat, lowScale, highScale, resultMat);
            double average = percentNonZero(resultMat);
            resultMat.release();
            percentages.add((int) average);
            i += 1;
        }
        // Releases the caller's Mat, so callers hand over ownership; the submats passed from
        // detectInRegion are not released again there.
        img.release();
        return percentages;
    }

    /**
     * Loads the cascade and, only if it is not empty, appends it under id to classifier1 and a
     * second load of the same file to classifier2, so a failed load leaves both arrays without
     * that id.
     */
    public final void loadClassifiers(int id, int resId, String filename,
                                  SparseArray<CascadeClassifier> classifier1, SparseArray<CascadeClassifier> classifier2) {
        CascadeClassifier detector = AppUtils.loadCascade(context, resId, filename);
        if (detector.empty()) return;
        classifier1.append(id, detector);
        // Calls loadCascade again rather than appending detector a second time, so each stage gets
        // its own loaded classifier.
        classifier2.append(id, AppUtils.loadCascade(context, resId, filename));
    }

    /**
     * Finds the views in root and keeps ctx as the context for drawable lookups, the history view
     * and the overlay images; activity is only handed to the TtsManager.
     */
    public SignDetector(Context ctx, View root, Activity activity, SignHost signHost) {
        this.rootView = root;
        this.speaker = new TtsManager(activity);

        overlayLayout = rootView.findViewById(R.id.mainView);
        host = signHost;
        context = ctx;

        speedNotifyImage = rootView.findViewById(R.id.speed_notify);
        // showSign compares these tags with drawable ids through an int cast, which would fail
        // with a NullPointerException on a view without a tag; 0 matches no drawable.
        speedNotifyImage.setTag(0);
        speedNotifyImage2 = rootView.findViewById(R.id.speed_notify2);
        speedNotifyImage2.setTag(0);
        speedConstImage = rootView.findViewById(R.id.speed_const);
        speedConstImage.setTag(0);

        // check if any sign recognition feature is enabled
        featureEnabled =Preferences.isSignSpeedEn()
                || Preferences.isSignStopEn()
                || Preferences.isSignCrossEn()
                || Preferences.isSignYieldEn()
                || Preferences.isSignMainEn();

        signHistory = new SignHistoryView(context,
                rootView,
                20000);
    }

    /**
     * Picks the drawable for signNum, shows it and animates it in from the rectangle given by
     * xPos, yPos, w and h. signNum 4 is a speed limit and goes to speedConstImage; 0, 1, 2, 3 and
     * 5 go to one of two notification slots; any other number shows nothing. value is read only
     * for 4. Worker threads call this, and every view change is posted to the main thread.
     */
    public final void showSign(int signNum, int xPos, int yPos, int w, int h, int value) {
        int signId;
        switch (signNum) {
            case 4:
                // Builds the resource name from value, so 60 looks up drawable "s60";
                // getIdentifier returns 0 when none exists, and the sign is then dropped.
                signId = context.getResources().getIdentifier("s"+value,"drawable", context.getPackageName());
                if (signId == 0) {
                    return;
                }
                break;
            case 3:
                signId = R.drawable.ic_sign_2_5;
                break;
            case 2:
                signId = R.drawable.ic_sign_2_4;
                break;
            case 1:
                signId = R.drawable.ic_sign_2_1;
                break;
            case 0:
                signId = R.drawable.ic_sign_5_19_2;
                break;
            case 5:
                signId = R.drawable.ic_sign_2_2;
                break;
            default:
                return;
        }

        //for CONST
        if (signNum == 4) {
            long nowTime = System.currentTimeMillis();
            // A limit is shown again when it differs from the one on screen or more than 5 seconds
            // have passed. Example: 60 shown at 0 ms and 60 again at 3000 ms is ignored, but at
            // 6000 ms it is shown again and the 35 second hide timer restarts; 80 at 3000 ms shows
            // at once.
            if ((int) speedConstImage.getTag() != signId
                || nowTime - lastShowTime > 5000) {
                lastShowTime = nowTime;
                // Cancels the earlier hide so it cannot blank the new sign; the replacement below
                // counts its 35 seconds from now.
                if (pendingHideRunnable != null) AppUtils.removeMainThreadCallback(pendingHideRunnable);
                int finalSignId = signId;
                AppUtils.postOnMainThread(() -> {
                    speedConstImage.setImageResource(finalSignId);
                    speedConstImage.setTag(finalSignId);
                    AppService service = ((ControllerListener) host)
                            .controller.service;
                    if (service != null) {
                        service.setCenterSignId(finalSignId);
                    }
                    animateSignTo(speedConstImage, finalSignId, xPos, yPos, w, h);
                    if (signHistory.ready) {
                        HistoryAnimateRunnable delayedRunnable = new HistoryAnimateRunnable(signHistory, finalSignId);
                        AppUtils.postOnMainThread(delayedRunnable);
                    }
                });
                // hide the sign after 35 seconds
                pendingHideRunnable = () -> {
                    speedConstImage.setVisibility(View.GONE);
                    speedConstImage.setTag(0);
                    AppService service = ((ControllerListener) host)
                            .controller.service;
                    if (service != null) {
                        service.setCenterSignId(0);
                    }
                };
                // When it fires, the tag goes back to 0, so after a hide any limit, including the
                // same one, passes the check above.
                AppUtils.postOnMainThreadDelayed(pendingHideRunnable, 35 * 1000);
            }
            return;
        }

        //for others
        if ((int) speedNotifyImage.getTag() != signId && (int) speedNotifyImage2.getTag() != signId) {
            // Reached only when neither slot already shows this drawable. Left GONE picks left,
            // both VISIBLE replaces left, and left VISIBLE with right GONE picks right. A slot
            // left INVISIBLE by animateSignTo during its 500 ms move fits none of these: left
            // INVISIBLE with right VISIBLE, or left VISIBLE with right INVISIBLE, drops the sign.
            int notifiedVisibility = speedNotifyImage.getVisibility();
            int notifiedVisibility2 = speedNotifyImage2.getVisibility();
            // the first slot is reused when it is free or when both slots are busy
            if (notifiedVisibility == View.GONE
                    || (notifiedVisibility == View.VISIBLE && notifiedVisibility2 == View.VISIBLE)) {
                int finalSignId = signId;
                AppUtils.postOnMainThread(() -> {
                    speedNotifyImage.setImageResource(finalSignId);
                    speedNotifyImage.setTag(finalSignId);
                    AppService service = ((ControllerListener) host)
                            .controller.service;
                    if (service != null) {
                        service.setLeftSignId(finalSignId);
                    }
                    animateSignTo(speedNotifyImage, finalSignId, xPos, yPos, w, h);
                    if (signHistory.ready) {
                        HistoryAnimateRunnable delayedRunnable = new HistoryAnimateRunnable(signHistory, finalSignId);
                        AppUtils.postOnMainThread(delayedRunnable);
                    }
                    // Cancels the first slot's previous hide so an older timer cannot clear this
                    // newer sign early; each slot has its own runnable, so the two slots time out
                    // separately.
                    if (hideTopRunnable != null) {
                        AppUtils.removeMainThreadCallback(hideTopRunnable);
                        hideTopRunnable = null;
                    }
                    hideTopRunnable = () -> {
                        if (speedNotifyImage.getVisibility() == View.VISIBLE) {
                            speedNotifyImage.setVisibility(View.GONE);
                            speedNotifyImage.setTag(0);
                            AppService service2 = ((ControllerListener) host)
                                    .controller.service;
                            if (service2 != null) {
                                service2.setLeftSignId(0);
                            }
                        }
                    };
                    // After 6 seconds it hides the slot only if it is still VISIBLE, then resets
                    // the tag to 0 and clears the left id in AppService so the slot reads as free.
                    AppUtils.postOnMainThreadDelayed(hideTopRunnable, 6000);
                });
            } else if (notifiedVisibility2 == View.GONE) {
                // Same steps as the first slot, but with speedNotifyImage2, the right sign id in
                // AppService and hideSideRunnable.
                int finalSignId = signId;
                AppUtils.postOnMainThread(() -> {
                    speedNotifyImage2.setImageResource(finalSignId);
                    speedNotifyImage2.setTag(finalSignId);
                    AppService service = ((ControllerListener) host)
                            .controller.service;
                    if (service != null) {
                        service.setRightSignId(finalSignId);
                    }
                    animateSignTo(speedNotifyImage2, finalSignId, xPos, yPos, w, h);
                    if (signHistory.ready) {
                        HistoryAnimateRunnable delayedRunnable = new HistoryAnimateRunnable(signHistory, finalSignId);
                        AppUtils.postOnMainThread(delayedRunnable);
                    }
                    if (hideSideRunnable != null) {
                        AppUtils.removeMainThreadCallback(hideSideRunnable);
                        hideSideRunnable = null;
                    }
                    hideSideRunnable = () -> {
                        if (speedNotifyImage2.getVisibility() == View.VISIBLE) {
                            speedNotifyImage2.setVisibility(View.GONE);
                            speedNotifyImage2.setTag(0);
                            AppService service2 = ((ControllerListener) host)
                                    .controller.service;
                            if (service2 != null) {
                                service2.setRightSignId(0);
                            }
                        }
                    };
                    AppUtils.postOnMainThreadDelayed(hideSideRunnable, 6000);
                });
            }
        }
    }

    /**
     * Flies a half-transparent copy of the sign from the detection rectangle onto view. The target
     * is hidden, and an overlay sized to the larger of w and h is added at margins x and y. A
     * posted step then moves and scales the overlay onto view's visible rectangle over 500 ms
     * before swapping it for the real view. Its callers here run it inside main-thread posts,
     * since it changes the view tree.
     */
    public final void animateSignTo(ImageView view, int signId, int x, int y, int w, int h) {
        // INVISIBLE rather than GONE keeps the view's place in the layout, which the posted step
        // measures as the target; the update listener makes it visible again.
        view.setVisibility(View.INVISIBLE);
        // A square overlay of the larger side, so a 60 by 80 detection gives an 80 by 80 overlay.
        final int size = w < h ? h : w;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        final ImageView overlay = new ImageView(context);
        overlay.setImageResource(signId);
        // Alpha 128 of 255 draws the moving copy at about half opacity.
        overlay.setImageAlpha(128);

        params.setMargins(x, y,0,0);
        overlay.setLayoutParams(params);

        overlayLayout.addView(overlay);

        AppUtils.postOnMainThread(() -> {
            android.graphics.Rect bounds = new android.graphics.Rect();
            view.getGlobalVisibleRect(bounds);

            // s is the smaller side of the target and scale is s over size. s2 is half their
            // difference, with mod giving its sign, so nx and ny work out to the centre minus
            // size/2 in both cases. Example: bounds 120 by 100 centred at (500, 300) with size 80
            // give s 100, scale 1.25, s2 10, mod 1, nx 460 and ny 260. The 80 pixel box then sits
            // centred on the target and, scaled about its centre, covers 100 pixels. When the
            // difference is odd, the integer halving of s2 can shift it by half a pixel.
            int s = bounds.height() < bounds.width() ? bounds.height() : bounds.width(),
                    s2 = (s - size);
            s2 = Math.abs(s2);
            s2 /= 2;
            float scale = (float) s / (float) size, nx, ny;
            int mod = size <= s ? 1 : -1;
            nx = (bounds.exactCenterX() - ((float) s / 2.0f)) + s2 * mod;
            ny = (bounds.exactCenterY() - ((float) s / 2.0f)) + s2 * mod;

            AnimatorSet animationSet = new AnimatorSet();
            ObjectAnimator translationX = ObjectAnimator.ofFloat(overlay, "x", nx);
            ObjectAnimator translationY = ObjectAnimator.ofFloat(overlay, "y", ny);
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(overlay, "scaleX", scale);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(overlay, "scaleY", scale);
            float finalNx = nx;
            // True when the overlay moves right, so the listener below compares against nx in the
            // direction of travel and fires once the animated x reaches or passes it. When x
            // already equals nx, reverse is false and the first update fires it.
            boolean reverse = x < finalNx;

            translationX.addUpdateListener(update -> {
                float offset = (float) update.getAnimatedValue();
                // On arrival the set is cancelled, the overlay removed and the real view made
                // visible. With the accelerating curve, x reaches nx only on the final frame, so
                // the swap comes at the end of the 500 ms. removeAllListeners clears the set's own
                // listeners.
                if ((reverse && offset >= finalNx)
                        || (!reverse && offset <= finalNx)) {
                    if (animationSet.isRunning()) animationSet.cancel();
                    overlay.setVisibility(View.INVISIBLE);
                    view.setVisibility(View.VISIBLE);
                    overlayLayout.removeView(overlay);
                    animationSet.removeAllListeners();
                }
            });

            animationSet.setInterpolator(new AccelerateInterpolator());
            animationSet.setDuration(500);
            animationSet.playTogether(translationX, translationY, scaleX, scaleY);
            animationSet.start();
        });
    }

    /**
     * Runs one first-stage detector over gray, the region crop, then runs the second-stage
     * classifiers on threads for each candidate and waits for them before the next candidate. mat
     * is indexed with frame coordinates for the gray sign crop, and frame for colour checks and
     * text. On a normal return it counts latch down exactly once, found or not, which detectAll's
     * await depends on.
     */
    public void detectInRegion(CascadeClassifier detector, Mat gray, int minNeighbors,
                                Point pos, Mat mat, int id, SparseArray<CascadeClassifier> secondStage, Mat frame,
                                CountDownLatch latch) {
        MatOfRect objects = new MatOfRect();
        // Scale factor 1.25 with the given minNeighbors, flags 2 and empty size limits, so
        // candidates of any size come back in coordinates of gray.
        detector.detectMultiScale(gray, objects, 1.25, minNeighbors, 2, new Size(), new Size());
        Rect[] result = objects.toArray();
        objects.release();
        // Counting down even with no candidates keeps detectAll from waiting forever.
        if (result == null || result.length <= 0) {
            latch.countDown();
            return;
        }

        for (Rect rectAside: result) {

            // Adds the region start to move the candidate into frame coordinates: with pos (20,
            // 40), a hit at (10, 5) sized 30 by 30 becomes (30, 45) to (60, 75).
            Point outTopLeft = new Point(rectAside.x + pos.x, rectAside.y + pos.y);
            Point outBottomRight = new Point(rectAside.x * 1.0 + pos.x + rectAside.width * 1.0,
                    rectAside.y * 1.0 + pos.y + rectAside.height * 1.0);
            Rect signRect = new Rect(outTopLeft, outBottomRight);
            signRect = AppUtils.cropRect(signRect, 1.05, AppUtils.viewHeight, AppUtils.previewHeight);
            // ROI
            Mat intoSign = new Mat(mat, signRect);

            try {
                boolean isSignMain = id == SIGN_MAIN;
                int size = secondStage.size();
                // Sized to every second-stage classifier, including those the filter below skips,
                // because each thread counts down once either way.
                CountDownLatch latch2 = new CountDownLatch(size);
                for (int i = 0; i < secondStage.size(); i++) {
                    int secondStageId = secondStage.keyAt(i);
                    CascadeClassifier detector2 = secondStage.valueAt(i);
                    Runnable runnable = () -> {
                        // Candidates from SIGN_MAIN go to ids 0, 1 and 2, others to 3 and 4; the
                        // remaining threads only count down.
                        if (isSignMain && (secondStageId == 0 || secondStageId == 2 || secondStageId == 1)
                                || (!isSignMain && (secondStageId == 3 || secondStageId == 4))) {
                            MatOfRect signList = new MatOfRect();

                            // minNeighbors per second-stage id; a higher number needs more
                            // overlapping hits, so id 2 at 60 is far stricter than id 4 at 3. No
                            // id that passes the filter reaches the default of 5.
                            int nbrSize = 0;
                            switch (secondStageId) {
                                case 0:
                                    nbrSize = 4;
                                    break;
                                case 1:
                                    nbrSize = 16;
                                    break;
                                case 2:
                                    nbrSize = 60;
                                    break;
                                case 3:
                                    nbrSize = 45;
                                    break;
                                case 4:
                                    nbrSize = 3;
                                    break;
                                default:
                                    nbrSize = 5;
                            }

                            // The fine scale step 1.01 and a minimum of half the crop accept only
                            // detections that fill much of the candidate: a 60 by 60 crop needs at
                            // least 30 by 30.
                            double minWidth = (double) intoSign.width() / 2.0F;
                            double minHeight = (double) intoSign.height() / 2.0F;

                            detector2.detectMultiScale(intoSign, signList, 1.01, nbrSize, 2,
                                    new Size(minWidth, minHeight), new Size());

                            Rect[] recognizedList = signList.toArray();
                            signList.release();
                            if (recognizedList != null && recognizedList.length > 0) {
                                //OCR on rect
                                if (secondStageId == 4) {
                                    // A new recognition starts only when no task is stored or the
                                    // stored one passes these checks. The check and the start hold
                                    // the detector's lock, so two threads never both start one.
                                    synchronized (SignDetector.this) {
                                        if ((recognitionTask == null) || (recognitionTask.isComplete() || recognitionTask.isCanceled())) {
                                            // Uses the uncropped first-stage rectangle on the
                                            // colour frame, not signRect, for the text image.
                                            Rect deepRect = new Rect(outTopLeft, outBottomRight);
                                            Mat maybeNumber = new Mat(frame, deepRect);
                                            double scaledWidth = rectAside.width * AppUtils.zoomMin;
                                            double scaledHeight = rectAside.height * AppUtils.zoomMax;

                                            Bitmap signBitmap = Bitmap
                                                .createBitmap(maybeNumber.cols(), maybeNumber.rows(),
                                                    Bitmap.Config.ARGB_8888);
                                            Utils.matToBitmap(maybeNumber, signBitmap, false);
                                            maybeNumber.release();
                                            // Position and size are scaled the same way as in
                                            // every other showSign call here, and animateSignTo
                                            // uses them as the overlay's margins and size.
                                            recognizeText(signBitmap,
                                                    (int) (outTopLeft.x * AppUtils.zoomMin),
                                                    (int) (outTopLeft.y * AppUtils.zoomMax),
                                                    (int) (scaledWidth),
                                                    (int) (scaledHeight));
                                        }
                                    }
                                } else {
                                    // Only the first second-stage hit is used; its position is
                                    // relative to the crop and is moved into frame coordinates by
                                    // adding outTopLeft.
                                    Rect number = recognizedList[0];
                                    Point topLeft = new Point(number.x * 1.0 + outTopLeft.x,
                                            number.y * 1.0 + outTopLeft.y);
                                    Point bottomRight = new Point(
                                        number.x * 1.0 + outTopLeft.x + number.width * 1.0,
                                        number.y * 1.0 + outTopLeft.y + number.height * 1.0);
                                    boolean confirmed = false;

                                    if (secondStageId == 0) {
                                        // accepted when any color range covers more than 20 percent
                                        Rect crossRect = new Rect(topLeft, bottomRight);
                                        // countInRanges releases this submat itself.
                                        Mat submat = new Mat(frame, crossRect);
                                        List<Integer> percentages
                                            = countInRanges(submat, colorRanges);
                                        for (int perc : percentages) {
                                            if (perc > 20) {
                                                confirmed = true;
                                                break;
                                            }
                                        }
                                    } else if (secondStageId == 1) {
                                        // Applies only to candidates wider than 5.5 percent of
                                        // viewHeight. With 1280 that means more than 70.4
                                        // pixels.
                                        if (percentOfBase(rectAside.width) > 5.5) {
                                            Rect mainRect = new Rect(topLeft, bottomRight);
                                            // A copy, so that the threshold below never writes
                                            // into the gray frame that other threads read.
                                            Mat mainImage = new Mat(mat, mainRect).clone();
                                            // A non-square crop is stretched to a square of its
                                            // larger side, so 40 by 50 becomes 50 by 50.
                                            int maxDim = mainImage.rows() > mainImage.cols() ? mainImage.rows() : mainImage.cols();
                                            if (mainImage.rows() != mainImage.cols()) {
                                                Imgproc.resize(mainImage, mainImage, new Size(maxDim, maxDim));
                                            }
                                            // Takes a centre square with sides of 26 percent of
                                            // the image: with maxDim 50, offset is 6 and the
                                            // square is 12 by 12 starting at (19, 19).
                                            int offset = (int) (maxDim * 0.13);
                                            // central part of the sign
                                            Mat mainCenter = new Mat(mainImage, new Rect((int) (maxDim/2.0) - offset, (int) (maxDim/2.0) - offset, offset * 2, offset * 2));
                                            // With THRESH_OTSU, OpenCV chooses the threshold
                                            // itself and the 128 is ignored. The binary 0 or 255
                                            // result is written into the centre of mainImage,
                                            // since mainCenter is a view of it.
                                            Imgproc.threshold(mainCenter, mainCenter, 128, 255,
                                                Imgproc.THRESH_OTSU);
                                            // Scales to 50 by 50 so it lines up pixel for pixel
                                            // with the templates; since the size changes,
                                            // mainCenter gets new data and stops sharing
                                            // mainImage's.
                                            Imgproc.resize(mainCenter, mainCenter, new Size(50, 50));
                                            boolean templateMatched = false;

                                            Preferences.isOptionEnabled();

                                            // compare pixels with each template
                                            for (Mat template : templates) {
                                                Mat compare = new Mat();
                                                Core.absdiff(mainCenter, template, compare);
                                                // absdiff is nonzero wherever the two binary images
                                                // disagree, and percentNonZero turns that into a
                                                // share of the 2500 pixels.
                                                double res = percentNonZero(compare);
                                                double cmp = 100.0 - res;
                                                // Needs at least 60 percent agreement: 1000
                                                // differing pixels out of 2500 give 40, so cmp is 60
                                                // and matches.
                                                if (cmp >= 60) {
                                                    templateMatched = true;
                                                    break;
                                                }
                                            }

                                            mainImage.release();
                                            mainCenter.release();

                                            // A matching centre reports signNum 5 right away; no
                                            // match sets confirmed and reports the candidate as id
                                            // 1 below. Either way, a candidate that passes the
                                            // width check is shown as one of the two.
                                            if (templateMatched) {
                                                int signId2 = 5;
                                                speaker.announceSign(signId2, 0);
                                                showSign(signId2, (int) (outTopLeft.x * AppUtils.zoomMin),
                                                        (int) (outTopLeft.y * AppUtils.zoomMax),
                                                        (int) (rectAside.width * AppUtils.zoomMin),
                                                        (int) (rectAside.height * AppUtils.zoomMax), 0);
                                            } else {
                                                confirmed = true;
                                            }
                                        }
                                    } else if (secondStageId == 2) {
                                        // This step needs the candidate to be wider than 5.2
                                        // percent of viewHeight. It also needs at least two
                                        // colour ranges above 3 percent.
                                        if (percentOfBase(rectAside.width) > 5.2) {
                                            Rect yieldRect = new Rect(topLeft, bottomRight);
                                            Mat yieldImage = new Mat(frame, yieldRect);

                                            List<Integer> percentages
                                                = countInRanges(yieldImage, colorRanges2);
                                            // Example: percentages 5, 1, 4 reach two above 3 at
                                            // the third entry, and the height test then decides;
                                            // 5, 1, 2 never reach two and stay unconfirmed.
                                            int represents = 0;
                                            for (int perc : percentages) {
                                                if (perc > 3) {
                                                    ++represents;
                                                }
                                                if (represents == 2) {
                                                    // The height of the region's gray Mat, not the
                                                    // candidate's, must exceed 3 percent of
                                                    // viewHeight.
                                                    double height = gray.height() * 1.0;
                                                    if (percentOfBase(height) > 3.0) {
                                                        confirmed = true;
                                                    } else {
                                                        //for small objects on current frame
                                                        confirmed = false;
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (secondStageId == 3) {
                                        Rect stopRect = new Rect(topLeft, bottomRight);
                                        // Any colorRanges2 pair covering more than 29 percent
                                        // confirms; countInRanges releases the submat.
                                        Mat submat = new Mat(frame, stopRect);
                                        List<Integer> percentages
                                            = countInRanges(submat, colorRanges2);
                                        for (int perc : percentages) {
                                            if (perc > 29) {
                                                confirmed = true;
                                                break;
                                            }
                                        }
                                    }

                                    // Confirmed ids are announced and shown with the id as
                                    // signNum, so 0, 1, 2 and 3 map to their drawables in
                                    // showSign; id 4 never gets here, as it goes to text
                                    // recognition.
                                    if (confirmed) {
                                        speaker.announceSign(secondStageId, 0);
                                        showSign(secondStageId, (int) (outTopLeft.x * AppUtils.zoomMin),
                                                (int) (outTopLeft.y * AppUtils.zoomMax),
                                                (int) (rectAside.width * AppUtils.zoomMin),
                                                (int) (rectAside.height * AppUtils.zoomMax), 0);
                                    }
                                }
                            }
                        }
                        // Reached on every path through the runnable, including skipped ids and
                        // unconfirmed candidates, so latch2 reaches zero.
                        latch2.countDown();
                    };
                    Thread worker = new Thread(() -> {
                        try {
                            runnable.run();
                        } catch (Exception e) {
                            // A check that fails still counts down, so the await below ends.
                            latch2.countDown();
                        }
                    });
                    worker.start();
                }
                try {
                    // Blocks until every second-stage thread for this candidate is done, so
                    // intoSign is released only after none of them reads it. An interrupt ends the
                    // wait early and processing continues.
                    latch2.await();
                } catch (InterruptedException ignored) {

                }
                intoSign.release();
            } catch (Exception ignored) {
            }
        }
        latch.countDown();
    }

    /**
     * Runs every first-stage classifier on its own thread against the same gray region view.
     */
    public final void detectAll(Mat frame, Mat grayFrame, Rect region, Point pos, SparseArray<CascadeClassifier> firstStage,
        SparseArray<CascadeClassifier> secondStage) {
        // The latch is shared with every DetectTask, and the wait below ends only after it has
        // been counted down once per first-stage classifier; with an empty array it starts at zero
        // and await returns at once.
        int size = firstStage.size();
        CountDownLatch latch = new CountDownLatch(size);
        // A view into grayFrame, not a copy, read by all the threads; detections in it are
        // relative to region, which is why pos is passed along.
        Mat gray = new Mat(grayFrame, region);
        for (int i = 0; i < firstStage.size(); i++) {
            int id = firstStage.keyAt(i);
            CascadeClassifier detector = firstStage.valueAt(i);
            // Id 8 needs two neighbouring hits, every other id one.
            int minNeighbors = (id == 8) ? 2 : 1;
            Runnable runnable = new DetectTask(this, detector, gray, minNeighbors, pos, grayFrame, id, secondStage, frame, latch);
            Thread worker = new Thread(runnable);
            worker.start();
        }
        try {
            // Waits for all first-stage threads, which themselves wait for their second stage, so
            // the call returns only after the whole region is processed, and gray is released
            // last. An interrupt skips the rest of the wait.
            latch.await();
        } catch (InterruptedException ignored) {
        }
        gray.release();
    }

    /**
     * Runs the front classifiers over the first region of frame and grayFrame, so initRegions must
     * have run. Any exception is printed and the call returns.
     */
    public void detectFirstRegion() {
        try {
            detectAll(frame, grayFrame, firstRegion, firstRegionStart, frontClassifiers, frontClassifiers2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as detectFirstRegion, but for the second region with frame2, grayFrame2 and the rear
     * classifiers.
     */
    public void detectSecondRegion() {
        try {
            detectAll(frame2, grayFrame2, secondRegion, secondRegionStart, rearClassifiers, rearClassifiers2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates empty frames and fixes the two regions, left from 2 to 40 percent and right from 60
     * to 98 percent of previewHeight in x, leaving the middle unscanned. The regions are computed
     * once from the current viewHeight and previewHeight.
     */
    public void initRegions() {
        frame = new Mat();
        grayFrame = new Mat();
        frame2 = new Mat();
        grayFrame2 = new Mat();

        // Point x comes from previewHeight and y from viewHeight. Both regions span 3 to 57
        // percent of viewHeight in y.
        firstRegionStart = new Point(AppUtils.previewHeight * 0.02, AppUtils.viewHeight * 0.03);
        firstRegionEnd = new Point(AppUtils.previewHeight * 0.40, AppUtils.viewHeight * 0.57);

        secondRegionStart = new Point(AppUtils.previewHeight * 0.60, AppUtils.viewHeight * 0.03);
        secondRegionEnd = new Point(AppUtils.previewHeight * 0.98, AppUtils.viewHeight * 0.57);

        // The Rect constructor truncates: with previewHeight 720 and viewHeight 1280, the first
        // region is x 14, y 38, width 274 and height 691, and the second starts at x 432 with
        // width 273.
        firstRegion = new Rect(firstRegionStart, firstRegionEnd);
        secondRegion = new Rect(secondRegionStart, secondRegionEnd);
    }
}
