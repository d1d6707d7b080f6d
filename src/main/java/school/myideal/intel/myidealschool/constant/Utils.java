/*
 * Static, stateless helpers for activities and dialogs: debug logging, input checks, network
 * state, shared-element transitions, a blocking loading dialog, app restart, keyboard hiding,
 * toasts, custom-font text, runtime permissions, snackbars and screen size. The methods do not
 * call each other apart from popToast logging through checkLog. closeKeyboard(Context) and
 * requestPermissions cast their Context to Activity, so they need an Activity context.
 */
package school.myideal.intel.myidealschool.constant;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

import school.myideal.intel.myidealschool.R;

public class Utils {

    /**
     * The message is passed through String.valueOf, so a null message logs as "null" instead of
     * failing.
     */
    public static void checkLog(String tag, Object message, Throwable throwable) {
        Log.d(tag, String.valueOf(message), throwable);
    }

    /**
     * True only for non-blank text that Double.parseDouble accepts. "1e3", " 12 " and "NaN" pass,
     * while "12a" and "1,000" fail.
     */
    public static boolean isNumeric(String inputData) {
        if (inputData == null) {
            return false;
        }
        if (inputData.trim().isEmpty()) {
            return false;
        }
        try {
            Double.parseDouble(inputData);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    public static boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which is reported as false, the same as a network that
        // exists but is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Each view is paired with its transition name. Below API 21 the list stays empty, so the
     * returned Bundle carries no shared elements.
     */
    public static Bundle startBumpView(Activity activity, View... elements) {
        List<Pair> pairs = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (int i = 0; i < elements.length; i++) {
                pairs.add(new Pair(elements[i], elements[i].getTransitionName()));

            }
        }

        ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                pairs.toArray(new Pair[pairs.size()]));

        return activityOptions.toBundle();
    }

    public static void finishBumpView(Activity activity) {
        // Runs the shared-element return transition where the platform supports it, and otherwise
        // just finishes the activity.
        ActivityCompat.finishAfterTransition(activity);
    }

    public static Dialog getLoader(Context context) {
        final Dialog dialog = new Dialog(context);
        Window window = dialog.getWindow();
        // requestFeature must run before setContentView, or Android throws. That is why the title
        // is removed first.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawableResource(R.drawable.dialog_basic_transparent);
        dialog.setContentView(R.layout.dialog_loader);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Back presses and outside touches do not close the loader, so the caller must dismiss it.
        dialog.setCancelable(false);
        final AVLoadingIndicatorView avi = dialog.findViewById(R.id.loader);

        // The indicator animates only between show and dismiss, so a hidden dialog does no
        // animation work.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                avi.show();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                avi.hide();
            }
        });
        return dialog;
    }

    public static void restartApp(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // This returns null when the package has no launcher activity. The two flags drop the
        // current task so the launcher activity starts fresh.
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void closeKeyboard(Context context) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The context must be an Activity, or the cast throws. The root view's window token hides
        // the keyboard whichever view has focus.
        inputManager.hideSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    public static void closeKeyboard(Context context, Dialog dialog) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A dialog has its own window, so its token is used instead of the activity's.
        inputManager.hideSoftInputFromWindow(dialog.getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    public static void popToast(Context context, Object message) {

        // Any failure, such as a null message or a call from a thread without a Looper, is logged
        // instead of thrown.
        try {
            Toast.makeText(context, message.toString(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            checkLog("popToast", String.valueOf(message), null);
        }
    }

    /**
     * Loads the typeface from the assets path and spans the whole text. It is applied for both
     * measuring and drawing so the measured width matches the drawn glyphs. A missing asset makes
     * createFromAsset throw.
     */
    public static SpannableString getStyle(Context context, final String text, String path) {
        final SpannableString s = new SpannableString(text);
        final Typeface custom_font = Typeface.createFromAsset(context.getAssets(), path);
        s.setSpan(new MetricAffectingSpan() {
            @Override
            public void updateMeasureState(TextPaint paint) {
                paint.setTypeface(custom_font);
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                paint.setTypeface(custom_font);
            }
        }, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }


    /**
     * Stops at the first permission not granted. An empty array returns true.
     */
    public static boolean checkPermissions(Context context, String[] permissions) {

        boolean permission = true;

        for (int i = 0; i < permissions.length; i++) {
            int permissionCheck = ContextCompat.checkSelfPermission(context, permissions[i]);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                permission = false;
                break;
            }
        }
        return permission;
    }

    public static void requestPermissions(Context context, String[] permissions) {


        // The cast needs an Activity context, and the result arrives with request code 0.
        ActivityCompat.requestPermissions((Activity) context, permissions, Constant.REQUESTS.USER_PERMISSION);

    }

    public static void showSnackBar(View view, String message) {

        Snackbar mSnackBar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        mSnackBar.show();


    }

    public static int getScreenWidth(Activity activity) {

        // Returns the default display's pixel metrics as filled in by getMetrics; getScreenHeight
        // reads the same metrics.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        return displayMetrics.widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }


    /**
     * Null, blank, and the literal "null" after trimming count as empty. " null " gives true, but
     * "NULL" gives false because the match is case-sensitive.
     */
    public static boolean isEmptyString(String value) {
        if (value == null || value.trim().equals("null") || value.trim().length() <= 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isEmptyInt(int value) {
        // Zero and negatives count as empty: -3 and 0 give true, 1 gives false.
        if (value == 0 || value <= 0) {
            return true;
        }

        return false;
    }
}
