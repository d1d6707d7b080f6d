/*
 * Checks the preference-backed store in Constant. Admin and parent logins are saved and cleared
 * independently. Sign-up fields go into the default shared preferences and are later blanked.
 * stored gathers both check flags and one field of each login, so each step compares a single
 * list.
 */
package school.myideal.intel.myidealschool

import android.preference.PreferenceManager
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import school.myideal.intel.myidealschool.constant.Constant
import school.myideal.intel.myidealschool.model.ParentData
import school.myideal.intel.myidealschool.model.SchoolAdminData

@RunWith(RobolectricTestRunner::class)
class ConstantTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun stored() = listOf(Constant.checkSchoolAdminData(app), Constant.checkParentData(app),
            Constant.getSchoolAdminData(app)?.schoolname, Constant.getParentData(app)?.parentid)

    @Test
    fun loginsAreStoredAndClearedApartAndSignUpDataIsBlanked() {
        // A fresh Robolectric app starts with neither login.
        assertEquals(listOf(false, false, null, null), stored())
        Constant.setSchoolAdminData(app, Gson().fromJson("""{"id":"1","schoolname":"Green"}""", SchoolAdminData::class.java))
        Constant.setParentData(app, Gson().fromJson("""{"parentid":"7","school":"1"}""", ParentData::class.java))
        assertEquals(listOf(true, true, "Green", "7"), stored())
        Constant.clearParentData(app)
        // Clearing the parent leaves the admin login untouched.
        assertEquals(listOf(true, false, "Green", null), stored())
        Constant.clearSchoolAdminData(app)
        // Clearing the parent a second time changes nothing and leaves both logins empty.
        Constant.clearParentData(app)
        assertEquals(listOf(false, false, null, null), stored())

        val keys = listOf(Constant.USER_PROF, Constant.USER_FNAME, Constant.USER_LNAME, Constant.USER_EMAIL,
                Constant.USER_PASSWORD, Constant.USER_MOBILE, Constant.USER_COUNTRY_CODE, Constant.USER_COUNTRY_NAME)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        Constant.storeDataSignup1(app, "parent", "Asha", "Rao")
        Constant.storeDataSignup2(app, "a@b.in", "pw", "9000000003", "+91", "India")
        // Read back rather than predicted, since the stored value differs on each write.
        val password = prefs.getString(Constant.USER_PASSWORD, null)!!
        assertEquals(listOf("parent", "Asha", "Rao", "a@b.in", password, "9000000003", "+91", "India"),
                keys.map { prefs.getString(it, null) })
        // only a salted hash of the password is kept: never its text, and another one each time
        assertNotEquals("pw", password)
        Constant.storeDataSignup2(app, "a@b.in", "pw", "9000000003", "+91", "India")
        assertNotEquals(password, prefs.getString(Constant.USER_PASSWORD, null))
        Constant.clearRegisteraationData(app)
        // Clearing writes empty strings rather than removing the keys, so every key reads back as
        // an empty string, not null.
        assertEquals(keys.map { "" }, keys.map { prefs.getString(it, null) })
    }
}
