/*
 * Drives the school-admin screens under Robolectric against the PortalBackend HTTP server that
 * Portal starts: login, the home screen and its drawer, the payment screen's up arrow, and logout.
 * Each test either types credentials into SchoolLoginActivity or stores an admin session directly
 * through Portal.loginAdmin. It then builds SchoolHomeActivity, which reads that stored session.
 * Server answers arrive asynchronously, so every check that depends on one goes through
 * Portal.waitFor. That call keeps idling the main looper until its condition holds or ten seconds
 * pass.
 */
package school.myideal.intel.myidealschool

import android.content.DialogInterface
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.widget.Button
import android.widget.ImageButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import school.myideal.intel.myidealschool.constant.Constant
import school.myideal.intel.myidealschool.fragment.SchoolHomeWorkFragment
import school.myideal.intel.myidealschool.fragment.StudentProfileFragment
import school.myideal.intel.myidealschool.ui.AnnouncementActivity
import school.myideal.intel.myidealschool.ui.LoginActivity
import school.myideal.intel.myidealschool.ui.PaymentActivity
import school.myideal.intel.myidealschool.ui.SchoolHomeActivity
import school.myideal.intel.myidealschool.ui.SchoolLoginActivity

/** S1 school login, S2 school home and its drawer, S8 payment, S9 logout. */
@RunWith(RobolectricTestRunner::class)
class SchoolTest {

    /**
     * JUnit makes a new instance per test, so each test gets this application handle; Constant
     * keeps the admin session against it, so checks made here see what the activities saved.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Reading Portal.backend forces its lazy start, which sets the school.api.url property and
     * Constant.SchoolAdminImageURL, so it has to happen before any activity sends a request.
     */
    @Before
    fun startBackend() {
        Portal.backend
    }

    /**
     * Builds and fully sets up a fresh login screen, fills both fields and taps sign in, then
     * returns the activity at once; a caller that expects a server answer must wait for it itself.
     */
    private fun login(mobile: String, password: String) =
            Robolectric.buildActivity(SchoolLoginActivity::class.java).setup().get().apply {
                findViewById<TextInputEditText>(R.id.edMobileSchool).setText(mobile)
                findViewById<TextInputEditText>(R.id.edPasswordSchool).setText(password)
                findViewById<Button>(R.id.btnSchoolSignIn).performClick()
            }

    /**
     * The school home screen's drawer fragment is declared under
     * R.id.fragment_navigation_drawer_school; Portal does the waiting for the row and the click.
     */
    private fun pickDrawerRow(home: SchoolHomeActivity, position: Int) =
            Portal.pickDrawerRow(home, R.id.fragment_navigation_drawer_school, position)

    /**
     * The fragment currently shown in the home screen's body, or null before the first one is
     * committed.
     */
    private fun content(home: SchoolHomeActivity) = home.supportFragmentManager.findFragmentById(R.id.container_body_school)

    @Test
    fun adminLogsInAndIsStored() {
        // A good login finishes the login screen only after the answer arrives, so that finish is
        // what is waited for before the next activity and the stored session are checked.
        val login = login("9876543210", "school123")
        Portal.waitFor { login.isFinishing }
        assertEquals(SchoolHomeActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(Constant.checkSchoolAdminData(app))
        assertEquals("Green Valley Public School", Constant.getSchoolAdminData(app).schoolname)
    }

    @Test
    fun loginRefusesBadInputAndShowsTheServersMessage() {
        // A short mobile number and then an empty password are read from the toast straight after
        // the click, without waiting, so these checks must happen before any request.
        login("98765", "school123")
        assertEquals(app.getString(R.string.lbl_mobile_not_null), ShadowToast.getTextOfLatestToast())
        login("9876543210", "")
        assertEquals(app.getString(R.string._lbl_password_not_null), ShadowToast.getTextOfLatestToast())
        val login = login("9876543210", "wrong")
        // The answer comes later, so wait until the latest toast differs from the empty-password
        // one left by the previous step; the wrong password must leave the screen open and store
        // nothing.
        Portal.waitFor { ShadowToast.getTextOfLatestToast() != app.getString(R.string._lbl_password_not_null) }
        assertEquals("Invalid mobile number or password", ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)
        assertFalse(Constant.checkSchoolAdminData(app))
    }

    @Test
    fun homeShowsTheSchoolAndItsDrawerOpensEachScreen() {
        // The session is stored directly, not through the login screen, so the home screen finds
        // it when it is set up.
        Portal.loginAdmin(app)
        val home = Robolectric.buildActivity(SchoolHomeActivity::class.java).setup().get()
        // Texts come from the whole view tree, counting only visible TextViews.
        assertTrue(Portal.texts(home.window.decorView).containsAll(listOf("Green Valley Public School", "9876543210")))
        // The home screen must open on the homework fragment; the wait covers a commit that is
        // posted instead of run at once.
        Portal.waitFor { content(home) is SchoolHomeWorkFragment }
        // Rows 1 and 2 both put a StudentProfileFragment in the body, so only the toolbar title
        // tells them apart.
        val shown = listOf(1, 2).map {
            pickDrawerRow(home, it)
            content(home)!!.javaClass to home.supportActionBar!!.title.toString()
        }
        assertEquals(listOf(StudentProfileFragment::class.java to app.getString(R.string.nav_title_classes),
                StudentProfileFragment::class.java to app.getString(R.string.nav_title_students)), shown)
        // Rows 3 to 5 start activities instead; nextStartedActivity removes what it returns, so
        // each row sees only its own start, and row 4 starts none, giving null.
        val started = listOf(3, 4, 5).map {
            pickDrawerRow(home, it)
            shadowOf(home).nextStartedActivity?.component?.className
        }
        assertEquals(listOf(AnnouncementActivity::class.java.name, null, PaymentActivity::class.java.name), started)
        // The title is still that of row 2, the last row that swapped the body fragment.
        assertEquals(app.getString(R.string.nav_title_students), home.supportActionBar!!.title.toString())
    }

    @Test
    fun paymentUpArrowFinishes() {
        Portal.loginAdmin(app)
        val home = Robolectric.buildActivity(SchoolHomeActivity::class.java).setup().get()
        // Row 5 is the payment row; its intent is passed on so PaymentActivity is built as the app
        // would start it.
        pickDrawerRow(home, 5)
        val payment = Robolectric.buildActivity(PaymentActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // The up arrow is the toolbar's only ImageButton child; single() fails if there is none or
        // more than one.
        val toolbar = payment.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        assertTrue(payment.isFinishing)
    }

    @Test
    fun logoutDialogCancelKeepsAndOkClearsTheAdmin() {
        Portal.loginAdmin(app)
        val home = Robolectric.buildActivity(SchoolHomeActivity::class.java).setup().get()
        // Row 6 asks for confirmation in an AlertDialog, read back as the latest dialog
        // Robolectric has seen.
        pickDrawerRow(home, 6)
        val asked = ShadowDialog.getLatestDialog() as AlertDialog
        // Cancel must close the dialog, keep the session stored and start nothing.
        asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Portal.waitFor { !asked.isShowing }
        assertTrue(Constant.checkSchoolAdminData(app))
        assertNull(shadowOf(home).nextStartedActivity)
        // Reopening the dialog and pressing OK must clear the session, start LoginActivity and
        // finish the home screen.
        pickDrawerRow(home, 6)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Portal.waitFor { home.isFinishing }
        assertFalse(Constant.checkSchoolAdminData(app))
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertTrue(home.isFinishing)
    }
}
