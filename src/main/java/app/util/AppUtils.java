package app.util;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Looper;
import android.os.StatFs;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.lorsabex.ugvassistant.App;
import com.lorsabex.ugvassistant.R;

import kotlinx.coroutines.Job;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.objdetect.CascadeClassifier;

public class AppUtils {

  public static boolean enabled = false;
  public static int displayWidth;
  public static int displayHeight;
  public static int previewWidth;
  public static int previewHeight;
  public static int recordHeight;
  public static int frameHeight;
  public static int viewWidth;
  public static int viewHeight;

  public static double zoomMin = 1.0;
  public static double zoomMax = 1.0;
  public static double scaleX = 1.0;
  public static double scaleY = 1.0;
  public static int previewExtent;
  public static int recordWidth;

  /**
   * Evaluated once, when the class loads.
   */
  public static boolean isApi23OrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

  public static Toast currentToast = null;

  // Matches recorded mp4 files
  public static FileFilter recordingFilter = file -> {
    // The match is case-sensitive, so "CAMRECORD" or an "MP4" extension is not picked up.
    String fileName = file.getName();
    return fileName.contains(
        "Camrecord") && AppUtils.getFileExtension(fileName).equals("mp4");
  };

  /**
   * Return the file extension of the file
   */
  public static String getFileExtension(String fileName) {
    // Requiring i > 0 means a name with a leading dot, such as ".mp4", has no extension.
    // "a.tar.gz" gives "gz", and a name without a dot gives "".
    int i = fileName.lastIndexOf('.');
    if (i > 0) {
      return fileName.substring(i + 1);
    }
    return "";
  }

  /**
   * Load bitmap resource
   */
  public static Bitmap loadBitmapResource(int resId) {
    // The bitmap takes the drawable's intrinsic size. A drawable without one reports -1, and
    // createBitmap then throws.
    Drawable drawable = AppCompatResources.getDrawable(App.getContext(), resId);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      // mutate() gives this drawable its own state, so later changes do not leak into other
      // drawables from the same resource.
      drawable = DrawableCompat.wrap(drawable).mutate();
    }
    // TODO: create the bitmap in the right size already?
    Bitmap bitmap =
        Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
            Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);
    return bitmap;
  }

  /**
   * Check device's location enabled or disabled
   */
  public static void checkLocationSettings(Activity activity) {
    LocationRequest locationRequest = LocationRequest.create();
    // High accuracy priority
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    List<LocationRequest> requests = new ArrayList<>();
    requests.add(locationRequest);
    // The check runs asynchronously. Nothing happens on success, and only a failure the user can
    // resolve opens the system dialog.
    LocationServices.getSettingsClient(activity)
        .checkLocationSettings(new LocationSettingsRequest.Builder().addAllLocationRequests(requests).setAlwaysShow(true).build())
        .addOnCompleteListener(task -> {
          try {
            task.getResult(ApiException.class);
          } catch (ApiException exception) {
            // RESOLUTION_REQUIRED: the settings can be fixed by the user
            if (exception.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
              try {
                Status status = ((ResolvableApiException) exception).getStatus();
                if (status.hasResolution()) {
                  // 77 is the request code the activity receives back in onActivityResult.
                  activity.startIntentSenderForResult(status.getResolution().getIntentSender(), 77, null, 0, 0, 0);
                }
              } catch (IntentSender.SendIntentException ignored) {
                // failed intent, ignore
              }
            }
          }
        });
  }

  /**
   * Show a dialog with donation items
   */
  public static boolean showDonateDialog(Purchase purchase, Context context) {
    // Only unpurchased SKUs are offered, in the map's insertion order. Returns false and shows
    // nothing when none are left; the popup preference is cleared only when the dialog is shown.
    final LinkedHashMap<String, Boolean> donationSkus = purchase.getDonationSkus();
    final LinkedHashMap<String, String> skuPrices = purchase.skuPrices;
    final List<String> skus = new ArrayList<>();
    final List<String> prices = new ArrayList<>();
    for (Map.Entry<String, Boolean> skuDetailsEntry : donationSkus.entrySet()) {
      final boolean purchased = skuDetailsEntry.getValue();
      if (!purchased) {
        skus.add(skuDetailsEntry.getKey());
        prices.add(context.getString(R.string.donate_price, skuPrices.get(skuDetailsEntry.getKey())));
      }
    }
    if (prices.size() > 0) {
      Preferences.setDonatePopup(false);
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setIcon(R.drawable.ic_donate);
      builder.setTitle(R.string.donate_msg);
      builder.setMessage(R.string.donate_msg_long);
      builder.setNegativeButton(R.string.hide, (DialogInterface.OnClickListener) (dialog, which) -> dialog.dismiss());
      builder.setPositiveButton(R.string.donate,
          (DialogInterface.OnClickListener) (dialog1, which) -> {
            String[] pricesArray = new String[prices.size()];
            prices.toArray(pricesArray);

            AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
            builder1.setIcon(R.drawable.ic_donate);
            builder1.setTitle(R.string.donate_msg);
            builder1.setNegativeButton(R.string.hide, (DialogInterface.OnClickListener) (dialog2, which1) -> dialog2.dismiss());
            builder1.setSingleChoiceItems(pricesArray, 0, null);
            builder1.setPositiveButton(R.string.donate, (dialog3, which2) -> {
              // pos indexes skus because skus and prices were filled in the same order, and the
              // dialog lists prices.
              int pos = ((AlertDialog) dialog3).getListView().getCheckedItemPosition();
              purchase.purchase(skus.get(pos));
              dialog3.dismiss();
            });
            AlertDialog dialog4 = builder1.create();
            dialog4.show();
            dialog1.dismiss();
          });
      AlertDialog dialog = builder.create();
      dialog.show();
      return true;
    }
    return false;
  }

  /**
   * Map a value from the range [inMin, inMax] to the range [outMin, outMax]
   */
  public static double mapRange(double inMin, double value, double inMax, double outMin, double outMax) {
    // Not clamped: values outside inMin..inMax extrapolate, and inMin == inMax yields infinity or
    // NaN. Example: mapRange(0, 5, 10, 100, 200) = 150.
    return (outMax - outMin) * ((value - inMin) / (inMax - inMin)) + outMin;
  }

  /**
   * Get the folder size
   *
   * @return folder size
   */
  public static long getFolderSize(File directory) {
    long length = 0;
    if (directory.exists()) {
      File[] files = directory.listFiles();
      if (files != null) {
        for (File file : files) {
          if (file.isDirectory()) {
            length += getFolderSize(file);
          } else {
            length += file.length();
          }
        }
      }
    }
    return length;
  }

  /**
   * Convert dp to px
   */
  public static int dpToPx(int dp) {
    float density = App.getContext().getResources().getDisplayMetrics().density;
    // Adding 0.5 rounds to the nearest pixel: 3dp at density 1.5 is 4.5, which becomes 5.
    return (int) (dp * density + 0.5);
  }

  /**
   * Change bitmap alpha value
   *
   * @param sourceBitmap source bitmap
   * @param alpha alpha
   * @return processed bitmap
   */
  public static Bitmap setBitmapAlpha(Bitmap sourceBitmap, int alpha) {
    // Create a new bitmap with same dimen as source bitmap
    final Bitmap dest = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(),
        Bitmap.Config.ARGB_8888);

    // Initialize a new Canvas instance
    Canvas canvas = new Canvas(dest);

    // Make the canvas background transparent
    canvas.drawARGB(0, 0, 0, 0);

    // Initialize a new Paint instance to draw the source bitmap on canvas
    Paint paint = new Paint();
    // alpha runs from 0 (transparent) to 255 (opaque). sourceBitmap is recycled below, so callers
    // must not use it after this call.
    paint.setAlpha(alpha);

    // Draw the source bitmap to canvas using paint
    canvas.drawBitmap(sourceBitmap, 0, 0, paint);

    // Recycle to avoid memory leak
    sourceBitmap.recycle();

    // Return the newly created bitmap
    return dest;
  }

  /**
   * Scale bitmap
   *
   * @param srcBmp source bitmap
   * @param targetWidth target width
   * @param targetHeight target height
   * @return scaled bitmap
   */
  public static Bitmap scaleBitmap(Bitmap srcBmp, int targetWidth, int targetHeight) {
    // TODO: create the bitmap in the right size already to avoid scaling
    int width = srcBmp.getWidth();
    int height = srcBmp.getHeight();
    // Each axis scales independently, so the aspect ratio is not kept: 640x480 to 320x240 gives
    // 0.5 and 0.5. srcBmp is recycled afterwards.
    float scaleW = (float) targetWidth / width;
    float scaleH = (float) targetHeight / height;
    Matrix matrix = new Matrix();
    matrix.postScale(scaleW, scaleH);
    Bitmap resizedBitmap = Bitmap.createBitmap(srcBmp, 0, 0, width, height, matrix, false);
    srcBmp.recycle();
    return resizedBitmap;
  }

  /**
   * Create transformation matrix
   *
   * @param originalWidth original width
   * @param originalHeight original height
   * @param targetWidth target width
   * @param targetHeight target height
   * @param rotation current rotation
   * @param center keep the aspect ratio when scaling
   * @param resize scale to the target size
   * @return transform matrix
   */
  public static Matrix createTransformMatrix(int originalWidth, int originalHeight, int targetWidth, int targetHeight,
                                             int rotation, boolean center, boolean resize) {
    Matrix matrix = new Matrix();
    // Without resize, the rotation pivots in the original frame and the target size is ignored.
    if (!resize && rotation != 0) {
      // Rotate around the image center
      matrix.setRotate(rotation, originalWidth / 2f, originalHeight / 2f);
    } else {
      // If rotating, move image center to origin before rotating
      if (rotation != 0) {
        matrix.postTranslate(-originalWidth / 2f, -originalHeight / 2f);
        matrix.postRotate(rotation);
      }
      // Must scale if we're resizing to a different width/height ratio after rotation
      if (resize) {
        // Width and height swap only for odd multiples of 90 degrees: 90, -90 and 270 swap, while
        // 180 does not.
        boolean swap = (rotation != 0 && (Math.abs(rotation) + 90) % 180 == 0);
        int finalWidth = swap ? originalHeight : originalWidth;
        int finalHeight = swap ? originalWidth : originalHeight;
        // Scale only if not already at the target size
        if (finalWidth != targetWidth || finalHeight != targetHeight) {
          // Example: 640x480 rotated 90 becomes 480x640. Fitting that to 1280x720 gives ratios
          // 2.67 and 1.125. With center set, 2.67 is used, so the width fills and the height
          // overflows and is cut off.
          float widthRatio = (float) targetWidth / finalWidth;
          float heightRatio = (float) targetHeight / finalHeight;
          // Scale by the larger factor so that dst is filled completely while
          // maintaining the aspect ratio, some parts may be cut off
          if (center) {
            float sizeRatio = Math.max(widthRatio, heightRatio);
            matrix.postScale(sizeRatio, sizeRatio);
          } else {
            matrix.postScale(widthRatio, heightRatio);
          }
        }
      }
      // If rotating, apply the inverse shift to move center of rotated image to new center
      if (rotation != 0) {
        // The rotation left the image center at the origin; this moves it to the target center.
        // Without rotation there is no such shift, so a scaled image stays anchored at the
        // top-left.
        matrix.postTranslate(targetWidth / 2f, targetHeight / 2f);
      }
    }
    return matrix;
  }

  /**
   * Format a duration to 00:00:00
   */
  public static String formatDuration(long millis) {
    // Hours are not wrapped at 24. Example: 3723000 ms gives "01:02:03".
    return String.format(Locale.getDefault(), "%02d:%02d:%02d",
        TimeUnit.MILLISECONDS.toHours(millis),
        TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(
            TimeUnit.MILLISECONDS.toHours(millis)),
        TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(
            TimeUnit.MILLISECONDS.toMinutes(millis)));
  }

  /**
   * Get date and time formatter in 12h or 24h format, depending on user preference.
   *
   * @return formatter
   */
  public static DateFormat getTimeFormat(Context context) {
    DateFormat formatter;
    Locale locale = getSystemLocale();
    boolean force24h = android.text.format.DateFormat.is24HourFormat(context);
    // Uses a short date and a medium time in the device locale. The pattern is rewritten only when
    // the formatter is a SimpleDateFormat; otherwise the locale default is returned unchanged.
    formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, locale);
    if (formatter instanceof SimpleDateFormat) {
      String pattern = ((SimpleDateFormat) formatter).toPattern();
      if (force24h) {
        pattern = pattern.replace("h", "H");
        pattern = pattern.replace(" a", "");
        formatter = new SimpleDateFormat(pattern, locale);
      } else {
        // For 12-hour output, the AM/PM marker is appended if the locale pattern lacks one.
        if (!pattern.contains(" a")) pattern += " a";
        pattern = pattern.replace("H", "h");
        formatter = new SimpleDateFormat(pattern, locale);
      }
    }
    return formatter;
  }

  /**
   * Get supported resolutions
   */
  public static List<String> getSupportedResolutions(List<Camera.Size> sizes) {
    // The order is fixed from smallest to largest, and 1920x1080 is offered only on Lollipop and
    // later. If none of these match, every camera size is listed in the camera's own order; an
    // empty input gives an empty list.
    List<String> resolutions = new ArrayList<>();
    if (hasResolution(sizes, 640, 360))  resolutions.add("640x360");
    if (hasResolution(sizes, 720, 480))  resolutions.add("720x480");
    if (hasResolution(sizes, 768, 432))  resolutions.add("768x432");
    if (hasResolution(sizes, 800, 480))  resolutions.add("800x480");
    if (hasResolution(sizes, 832, 486))  resolutions.add("832x486");
    if (hasResolution(sizes, 864, 480))  resolutions.add("864x480");
    if (hasResolution(sizes, 1280, 720)) resolutions.add("1280x720");
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      if (hasResolution(sizes, 1920, 1080)) resolutions.add("1920x1080");
    }
    if (resolutions.size() == 0) {
      // None of the listed resolutions is supported, so just add all resolutions
      for (Camera.Size size : sizes) {
        resolutions.add(size.width + "x" + size.height);
      }
    }
    return resolutions;
  }

  /**
   * Get system locale
   */
  public static Locale getSystemLocale() {
    // Resources.getSystem() reports the device locale and ignores any per-app configuration.
    return Resources.getSystem().getConfiguration().locale;
  }

  /**
   * Crop rectangle
   */
  public static Rect cropRect(Rect rect, double coefficient, int imageHeight, int imageWidth) {
    // Scales the rectangle about its center, then clips it to 0..imageWidth by 0..imageHeight;
    // note height comes before width in the parameters. Width and height truncate to int. For
    // example, a 100x80 rect at (10,20) with coefficient 0.5 becomes 50x40 at (35,40).
    Rect result = rect.clone();
    int initialWidth = result.width;
    int initialHeight = result.height;

    result.width *= coefficient;
    result.height *= coefficient;

    int diff_width = (initialWidth - result.width) / 2;
    int diff_height = (initialHeight - result.height) / 2;

    result.x += diff_width;
    result.y += diff_height;

    if (result.br().x > imageWidth) {
      result = new Rect(new Point(result.tl().x, result.tl().y), new Point(imageWidth, result.br().y));
    }

    if (result.br().y > imageHeight) {
      result = new Rect(new Point(result.tl().x, result.tl().y), new Point(result.br().x, imageHeight));
    }

    // The right and bottom edges are clipped first, so clipping the left or top edge keeps the
    // bottom-right corner and shrinks the size.
    if (result.tl().x < 0) {
      result = new Rect(new Point(0, result.tl().y), new Point(result.br().x, result.br().y));
    }

    if (result.tl().y < 0) {
      result = new Rect(new Point(result.tl().x, 0), new Point(result.br().x, result.br().y));
    }

    return result;
  }

  /**
   * Load cascade classifier
   */
  public static CascadeClassifier loadCascade(Context context, int resource, String fileName) {
    // The raw resource is copied once into the app-private "cache" dir under the name fileName. An
    // existing file is reused as is, so a changed resource only takes effect after that file is
    // deleted. This method never returns null; a failed copy is deleted and gives an empty one.
    try (InputStream input = context.getResources().openRawResource(resource)) {
      File cascadeDir = context.getDir("cache", Context.MODE_PRIVATE);
      File cascadeFile = new File(cascadeDir, fileName);
      if (!cascadeFile.exists()) {
        try (FileOutputStream output = new FileOutputStream(cascadeFile)) {
          byte[] buffer = new byte[4096];
          int read;
          while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
          }
        } catch (IOException e) {
          cascadeFile.delete();
          throw e;
        }
      }
      CascadeClassifier classifier = new CascadeClassifier(cascadeFile.getAbsolutePath());
      classifier.load(cascadeFile.getAbsolutePath());
      return classifier;
    } catch (IOException ignored) {}
    return new CascadeClassifier();
  }

  /**
   * Cancel current toast
   */
  @SuppressLint("ShowToast")
  public static void showToast(int stringRes, int length, Object... args) {
    // Cancelling first keeps one toast on screen, so rapid calls replace each other instead of
    // queueing. Call this on the main thread; the post* methods handle that.
    if (currentToast != null) {
      currentToast.cancel();
    }
    if (args.length == 0) {
      currentToast = Toast.makeText(App.getContext(), stringRes, length);
    } else {
      currentToast = Toast.makeText(App.getContext(), App.getContext().getString(stringRes, args), length);
    }
    currentToast.show();
  }

  public static void postLongToast(int stringRes, Object... args) {
    // Off the main thread the toast is posted to the App handler; on it the toast shows at once.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      postOnMainThread(new FormattedLongToastTask(stringRes, args));
    } else {
      showToast(stringRes, Toast.LENGTH_LONG, args);
    }
  }

  public static void unregisterLocalReceiver(BroadcastReceiver receiver) {
    LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(receiver);
  }

  /**
   * Each action gets its own IntentFilter, so the receiver gets any of the listed actions.
   */
  public static void registerLocalReceiver(BroadcastReceiver receiver, String... actions) {
    for (String action : actions) {
      LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(receiver, new IntentFilter(action));
    }
  }

  public static void sendLocalBroadcast(Intent intent) {
    LocalBroadcastManager
        .getInstance(App.getContext())
        .sendBroadcast(intent);
  }

  public static void postOnMainThread(Runnable runnable) {
    App.getHandler().post(runnable);
  }

  public static void postOnMainThreadDelayed(Runnable runnable, int delay) {
    App.getHandler().postDelayed(runnable, delay);
  }

  /**
   * Cancel current toast. Show toast on the current thread.
   * @param length value of Toast.LENGTH_SHORT or Toast.LENGTH_LONG
   */
  public static void showToastMessage(String text, int length) {
    if (currentToast != null) {
      currentToast.cancel();
    }
    currentToast = Toast.makeText(App.getContext(), text, length);
    currentToast.show();
  }

  /**
   * Return whether the job is not null and running
   */
  public static boolean isReady(Job job) {
    return job != null && job.isActive();
  }

  public static boolean hasPermission(String permission) {
    return ContextCompat.checkSelfPermission(App.getContext(), permission) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Unlike Thread.isAlive(), a thread that has not been started yet counts as alive here.
   */
  public static boolean isThreadAlive(Thread thread) {
    return thread != null && thread.getState() != Thread.State.TERMINATED;
  }

  public static boolean hasResolution(List<Camera.Size> sizes, int width, int height) {
    for (Camera.Size size : sizes) {
      if (width == size.width && height == size.height) {
        return true;
      }
    }
    return false;
  }

  @SuppressWarnings("deprecation")
  public static Spanned fromHtml(String html) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // FROM_HTML_MODE_LEGACY matches the behaviour of the older call.
      return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    } else {
      return Html.fromHtml(html);
    }
  }

  public static void postShortToast(int stringRes, Object... args) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      postOnMainThread(new FormattedToastTask(stringRes, args));
    } else {
      showToast(stringRes, Toast.LENGTH_SHORT, args);
    }
  }

  public static void unregisterReceiver(BroadcastReceiver receiver) {
    App.getContext().unregisterReceiver(receiver);
  }

  /**
   * The receiver is registered on the application context and must be removed through
   * unregisterReceiver. Unregistering a receiver that is not registered throws
   * IllegalArgumentException.
   */
  public static void registerReceiver(BroadcastReceiver receiver, String... actions) {
    for (String action : actions) {
      App.getContext().registerReceiver(receiver, new IntentFilter(action));
    }
  }

  public static void removeMainThreadCallback(Runnable runnable) {
    // A null runnable is accepted and ignored.
    if (runnable == null) return;
    App.getHandler().removeCallbacks(runnable);
  }

  /**
   * This is the exact complement of isThreadAlive, with null counting as terminated.
   */
  public static boolean isThreadTerminated(Thread thread) {
    return thread == null || thread.getState() == Thread.State.TERMINATED;
  }

  public static int getColor(int resourceId) {
    return ContextCompat.getColor(App.getContext(), resourceId);
  }

  public static long getAvailableSpace(String path) {
    StatFs stat = new StatFs(path);
    // Gives the bytes available to the app, which excludes blocks reserved by the file system.
    // StatFs throws IllegalArgumentException for a path it cannot stat.
    return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
  }

  public static String getString(int stringRes) {
    return App.getContext().getString(stringRes);
  }

  public static void sendLocalBroadcastAction(String action) {
    LocalBroadcastManager
        .getInstance(App.getContext())
        .sendBroadcast(new Intent(action));
  }

  public static void postLongMessage(String text) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      postOnMainThread(new LongToastTask(text));
    } else {
      showToastMessage(text, Toast.LENGTH_LONG);
    }
  }

  /**
   * Show a short toast, posting it to the main thread if needed.
   */
  public static void postShortMessage(String text) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      postOnMainThread(new ToastTask(text));
    } else {
      showToastMessage(text, Toast.LENGTH_SHORT);
    }
  }

}
