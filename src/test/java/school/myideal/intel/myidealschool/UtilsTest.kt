/*
 * Checks the Utils helpers inside a WelcomeActivity built by Robolectric, so each helper gets a
 * real activity context. The helpers covered are the loading dialog, toasts, the string and number
 * checks, network state, closing the soft keyboard, and runtime permission checks and requests.
 */
package school.myideal.intel.myidealschool

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.wang.avi.AVLoadingIndicatorView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import school.myideal.intel.myidealschool.constant.Utils
import school.myideal.intel.myidealschool.ui.WelcomeActivity

/** L3: the Utils helpers the screens rest on. */
@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    /**
     * JUnit creates a new instance for each test method, so each test gets its own fully set up
     * activity.
     */
    private val activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()

    @Test
    fun loaderIsAModalDialogWhoseIndicatorRunsOnlyWhileShown() {
        val loader = Utils.getLoader(activity)
        val indicator = loader.findViewById<AVLoadingIndicatorView>(R.id.loader)
        val looper = shadowOf(Looper.getMainLooper())
        // Show, then dismiss, then idle: once the dismissal has run, the indicator must be GONE,
        // and after a second show it must be VISIBLE again.
        loader.show()
        loader.dismiss()
        looper.idle()
        assertEquals(View.GONE, indicator.visibility)
        loader.show()
        looper.idle()
        assertEquals(View.VISIBLE, indicator.visibility)
        // Back must not dismiss the loader.
        loader.onBackPressed()
        assertTrue("not cancelable", loader.isShowing)
        // popToast accepts a non-string value and shows its text, so the Int 42 appears as "42".
        Utils.popToast(activity, 42)
        assertEquals("42", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun valueChecks() {
        // isNumeric trims and accepts exponent form, while blank and null give false;
        // isEmptyString counts null, blanks and a padded "null" as empty, but not a longer word;
        // isEmptyInt counts zero and negatives as empty.
        assertEquals(listOf(true, true, false, false, false),
                listOf(" 12 ", "1e3", "12a", "  ", null).map { Utils.isNumeric(it) })
        assertEquals(listOf(true, true, true, false),
                listOf(null, "   ", " null ", "nulls").map { Utils.isEmptyString(it) })
        assertEquals(listOf(true, true, false), listOf(0, -1, 1).map { Utils.isEmptyInt(it) })
    }

    @Test
    fun networkKeyboardAndPermissions() {
        assertTrue(Utils.isNetworkAvailable(activity))
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Clearing the active network must make isNetworkAvailable report false.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertFalse(Utils.isNetworkAvailable(activity))

        val input = EditText(activity)
        activity.setContentView(input)
        // The input gets focus and a shown keyboard first, so the check proves that closeKeyboard
        // is what hid it.
        input.requestFocus()
        val keyboard = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        keyboard.showSoftInput(input, 0)
        Utils.closeKeyboard(activity)
        assertFalse(shadowOf(keyboard).isSoftInputVisible)

        val wanted = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        // Neither permission is granted at first; requestPermissions must ask for both in the
        // given order, and once both are granted, checkPermissions must report true for the whole
        // set.
        assertFalse(Utils.checkPermissions(activity, wanted))
        Utils.requestPermissions(activity, wanted)
        assertEquals(wanted.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(activity).grantPermissions(*wanted)
        assertTrue(Utils.checkPermissions(activity, wanted))
    }
}
