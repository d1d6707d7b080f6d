/*
 * Drives the parent account screens under Robolectric against the backend reached through Portal:
 * sign-up, login, the stored-login shortcut, password change and logout. Each test builds a real
 * activity, types into its TextInputEditText fields through fill or login, and clicks the submit
 * button. It then checks three things: the toast captured by toastOf, which activity was started
 * next or whether the form is finishing, and the rows the backend now holds in the parents table.
 * Where the answer arrives later, the test polls with Portal.waitFor before asserting. Each parent
 * gets a fresh number from Portal.newMobile, so the lookups that call single on the mobile number
 * find exactly one row.
 */
package school.myideal.intel.myidealschool

import school.myideal.intel.myidealschool.Portal.toastOf
import android.app.Activity
import android.content.DialogInterface
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AlertDialog
import android.widget.Button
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
import school.myideal.intel.myidealschool.constant.Constant
import school.myideal.intel.myidealschool.ui.ChangePasswordActivity
import school.myideal.intel.myidealschool.ui.LoginActivity
import school.myideal.intel.myidealschool.ui.ParentsHomeActivity
import school.myideal.intel.myidealschool.ui.SchoolHomeActivity
import school.myideal.intel.myidealschool.ui.SignUpParentsActivity

@RunWith(RobolectricTestRunner::class)
class ParentAccountTest {

    /**
     * Application context used to read string resources and to hand to Constant and Portal when
     * stored login data is written, read or cleared.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Reading Portal.backend before every test makes whatever its first access sets up happen
     * before any activity sends a request.
     */
    @Before
    fun startBackend() {
        Portal.backend
    }

    /**
     * Builds a LoginActivity through setup, enters school ID 1 with the given mobile and password,
     * and clicks sign in. It returns without waiting, so callers either wrap it in toastOf or poll
     * isFinishing themselves.
     */
    private fun login(mobile: String, password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextInputEditText>(R.id.edSchoolIdLogin).setText("1")
        login.findViewById<TextInputEditText>(R.id.edPhoneLogin).setText(mobile)
        login.findViewById<TextInputEditText>(R.id.edPassword).setText(password)
        login.findViewById<Button>(R.id.btnSignIn).performClick()
        return login
    }

    /**
     * Sets each (view id, text) pair on the matching TextInputEditText of the activity; with no
     * pairs it does nothing.
     */
    private fun fill(activity: Activity, vararg fields: Pair<Int, String>) =
            fields.forEach { (id, text) -> activity.findViewById<TextInputEditText>(id).setText(text) }

    private fun signUp(): Activity = Robolectric.buildActivity(SignUpParentsActivity::class.java).setup().get()

    /** A parent's home, with the drawer row at [position] clicked. */
    private fun homeDrawer(position: Int): ParentsHomeActivity {
        // setup brings the home to resumed so the drawer exists before Portal.pickDrawerRow clicks
        // it; the tests below use row 5 to reach ChangePasswordActivity and row 6 to get the
        // logout dialog.
        val home = Robolectric.buildActivity(ParentsHomeActivity::class.java).setup().get()
        Portal.pickDrawerRow(home, R.id.fragment_navigation_drawer_parent, position)
        return home
    }

    @Test
    fun parentSignsUpAndGoesToLogin() {
        // A first sign-up with a new mobile must succeed, finish the form and open login; a second
        // one with the same number must be refused and keep its form open.
        val mobile = Portal.newMobile()
        val signUp = signUp()
        fill(signUp, R.id.edSchoolIdParents to "1", R.id.edPhoneParents to mobile, R.id.edPasswordParent to "pw9")
        assertEquals("Registered successfully, please log in",
                toastOf { signUp.findViewById<Button>(R.id.btnSignUpParents).performClick() })
        assertTrue(signUp.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(signUp).nextStartedActivity.component!!.className)
        // single both finds the stored parent and proves the first sign-up wrote exactly one row
        // for this mobile.
        val stored = Portal.rows("parents").single { it["mobileno"] == mobile }
        assertEquals("pw9", stored["password"])
        // The instance-ID service answers offline without a token, so the sign-up sends "dummy".
        assertEquals("dummy", stored["deviceid"])

        // The second form carries the same values, so the only difference from the first run is
        // the row that now exists.
        val again = signUp()
        fill(again, R.id.edSchoolIdParents to "1", R.id.edPhoneParents to mobile, R.id.edPasswordParent to "pw9")
        assertEquals("This mobile number is already registered",
                toastOf { again.findViewById<Button>(R.id.btnSignUpParents).performClick() })
        assertFalse(again.isFinishing)
    }

    @Test
    fun signUpRefusesAnInvalidFormAndPostsNothing() {
        val signUp = signUp()
        // The count is taken before any click, so the final assertion proves none of the invalid
        // forms added a parent.
        val parents = Portal.rows("parents").size
        // Each form is school ID, mobile and password with the toast it must give: an empty school
        // ID, a nine-digit and an eleven-digit mobile on either side of the ten digits the other
        // rows use, and a password of one space, which is refused like an empty one.
        val invalid = listOf(
                listOf("", "9000000001", "pw") to R.string.lbl_schoo_id_not_null,
                listOf("1", "900000000", "pw") to R.string.lbl_mobile_not_null,
                listOf("1", "90000000012", "pw") to R.string.lbl_mobile_not_null,
                listOf("1", "9000000001", " ") to R.string._lbl_password_not_null)
        // The same activity is refilled each round, so all three fields are overwritten and
        // nothing from a previous form carries into the next.
        for ((form, message) in invalid) {
            fill(signUp, R.id.edSchoolIdParents to form[0], R.id.edPhoneParents to form[1], R.id.edPasswordParent to form[2])
            assertEquals(app.getString(message), toastOf { signUp.findViewById<Button>(R.id.btnSignUpParents).performClick() })
        }
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(signUp.isFinishing)
        assertEquals(parents, Portal.rows("parents").size)
    }

    @Test
    fun activeParentLogsInAndIsStored() {
        val mobile = Portal.newMobile()
        // The parent is created directly through signUpParents.php so this test covers only the
        // login form.
        Portal.call("signUpParents.php", mapOf("schoolId" to "1", "mobileNo" to mobile, "password" to "pw1", "deviceId" to "x"))
        val login = login(mobile, "pw1")
        // The login answer arrives later, so the test waits for the form to finish before reading
        // the started intent.
        Portal.waitFor { login.isFinishing }
        assertEquals(ParentsHomeActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // The parent ID kept by Constant must equal the backend's parentid for this mobile,
        // showing that the login answer is what gets stored.
        assertEquals(Portal.rows("parents").single { it["mobileno"] == mobile }["parentid"],
                Constant.getParentData(app).parentid)
    }

    @Test
    fun inactiveOrWrongLoginStaysOnTheFormAndStoresNothing() {
        val mobile = Portal.newMobile()
        Portal.call("signUpParents.php", mapOf("schoolId" to "1", "mobileNo" to mobile, "password" to "pw1", "deviceId" to "x"))
        // Marking the backend row Inactive after sign-up lets the same correct credentials reach
        // the deactivated branch.
        Portal.backend.rows("parents").single { it["mobileno"] == mobile }["status"] = "Inactive"
        // lateinit lets the activity built inside the toastOf lambda be checked after the toast is
        // read.
        lateinit var inactive: LoginActivity
        assertEquals(app.getString(R.string.accountDeactivate), toastOf { inactive = login(mobile, "pw1") })
        assertFalse(inactive.isFinishing)
        // No parent data is stored after the refused login, and none after the wrong password
        // either.
        assertFalse(Constant.checkParentData(app))
        assertEquals("Invalid mobile number or password", toastOf { login(mobile, "wrong") })
        assertFalse(Constant.checkParentData(app))
    }

    @Test
    fun storedLoginSkipsTheFormAdminFirst() {
        // Both a parent and an admin are stored; the first round keeps both and the second clears
        // the admin, so the expected list shows admin data wins when both exist.
        Portal.loginParent(app)
        Portal.loginAdmin(app)
        val opened = listOf(true, false).map {
            if (!it) Constant.clearSchoolAdminData(app)
            // create alone is enough: with a stored login the activity is already finishing and
            // has started a home before the form is ever shown.
            val login = Robolectric.buildActivity(LoginActivity::class.java).create().get()
            assertTrue(login.isFinishing)
            shadowOf(login).nextStartedActivity.component!!.className
        }
        assertEquals(listOf(SchoolHomeActivity::class.java.name, ParentsHomeActivity::class.java.name), opened)
    }

    @Test
    fun changePasswordFromTheDrawerStoresTheNewOneAndCloses() {
        // The old password typed below, secret, is the one this parent holds in the backend, as
        // the last test here also relies on.
        val parent = Portal.loginParent(app)
        val opened = shadowOf(homeDrawer(5)).nextStartedActivity
        assertEquals(ChangePasswordActivity::class.java.name, opened.component!!.className)
        // The intent the drawer started is passed to buildActivity so the change screen gets the
        // same extras the app would send.
        val change = Robolectric.buildActivity(ChangePasswordActivity::class.java, opened).setup().get()
        fill(change, R.id.edOldPassword to "secret", R.id.edNewPassword to "fresh1", R.id.edReNewPassword to "fresh1")
        change.findViewById<Button>(R.id.btnSubmit).performClick()
        Portal.waitFor { change.isFinishing }
        assertEquals("fresh1", Portal.rows("parents").single { it["parentid"] == parent.parentid }["password"])
    }

    @Test
    fun changePasswordRefusesMissingOrMismatchedFieldsAndAWrongOldPassword() {
        val parent = Portal.loginParent(app)
        val change = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        // Each row is old, new and repeated password with the expected toast: an empty old one, a
        // blank new one, an empty repeat, a repeat that differs, and a wrong old password.
        val refused = listOf(
                listOf("", "a1", "a1") to app.getString(R.string.lb_old_pwd_not_null),
                listOf("secret", " ", "a1") to app.getString(R.string.lb_new_pwd_not_null),
                listOf("secret", "a1", "") to app.getString(R.string.lb_re_pwd_not_null),
                listOf("secret", "a1", "a2") to app.getString(R.string.same_password),
                listOf("wrong", "a1", "a1") to "Old password is incorrect")
        for ((form, message) in refused) {
            fill(change, R.id.edOldPassword to form[0], R.id.edNewPassword to form[1], R.id.edReNewPassword to form[2])
            assertEquals(message, toastOf { change.findViewById<Button>(R.id.btnSubmit).performClick() })
        }
        assertFalse(change.isFinishing)
        // The stored password is still secret, so none of the five attempts changed it.
        assertEquals("secret", Portal.rows("parents").single { it["parentid"] == parent.parentid }["password"])
    }

    @Test
    fun logoutFromTheDrawerClearsTheParentAndOpensLogin() {
        Portal.loginParent(app)
        // Drawer row 6 asks for confirmation; the positive button of the latest AlertDialog
        // confirms the logout.
        val home = homeDrawer(6)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The home finishes only after the confirmation is handled, so the test polls before
        // checking that parent data is gone and login was opened.
        Portal.waitFor { home.isFinishing }
        assertFalse(Constant.checkParentData(app))
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
