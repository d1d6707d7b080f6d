package school.myideal.intel.myidealschool

import android.support.design.widget.TextInputEditText
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import school.myideal.intel.myidealschool.constant.Constant
import school.myideal.intel.myidealschool.ui.LoginActivity
import school.myideal.intel.myidealschool.ui.ParentsHomeActivity

@RunWith(RobolectricTestRunner::class)
class ParentAccountTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        Portal.backend
    }

    private fun login(mobile: String, password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextInputEditText>(R.id.edSchoolIdLogin).setText("1")
        login.findViewById<TextInputEditText>(R.id.edPhoneLogin).setText(mobile)
        login.findViewById<TextInputEditText>(R.id.edPassword).setText(password)
        login.findViewById<Button>(R.id.btnSignIn).performClick()
        return login
    }

    @Test
    fun activeParentLogsInAndIsStored() {
        val mobile = Portal.newMobile()
        Portal.call("signUpParents.php", mapOf("schoolId" to "1", "mobileNo" to mobile, "password" to "pw1", "deviceId" to "x"))
        val login = login(mobile, "pw1")
        Portal.waitFor { login.isFinishing }
        assertEquals(ParentsHomeActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertEquals(Portal.rows("parents").single { it["mobileno"] == mobile }["parentid"],
                Constant.getParentData(app).parentid)
    }
}
