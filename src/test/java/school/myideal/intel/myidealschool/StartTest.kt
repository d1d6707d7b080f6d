/*
 * Checks the app's first screens. The launcher intent resolves to SplashActivity, which waits
 * exactly Constant.SPLASH_TIME_OUT on the main looper before opening WelcomeActivity and
 * finishing. The welcome screen's three buttons each start their own screen. Neither test touches
 * the backend.
 */
package school.myideal.intel.myidealschool

import android.os.Looper
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import school.myideal.intel.myidealschool.constant.Constant
import school.myideal.intel.myidealschool.ui.LoginActivity
import school.myideal.intel.myidealschool.ui.SchoolLoginActivity
import school.myideal.intel.myidealschool.ui.SignUpParentsActivity
import school.myideal.intel.myidealschool.ui.SplashActivity
import school.myideal.intel.myidealschool.ui.WelcomeActivity
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherSplashOpensWelcomeAfterTimeOut() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        // Only created, not resumed, which is already enough for the delayed start to be posted;
        // the looper clock is then moved by hand.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).create().get()
        val looper = shadowOf(Looper.getMainLooper())
        // One millisecond short of the timeout nothing has started; the last millisecond must
        // trigger the start and the finish, so the delay is checked to the exact millisecond.
        looper.idleFor(Constant.SPLASH_TIME_OUT - 1, TimeUnit.MILLISECONDS)
        assertEquals(null, shadowOf(splash).nextStartedActivity)
        looper.idleFor(1, TimeUnit.MILLISECONDS)
        assertEquals(WelcomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun welcomeLeadsToParentLoginSignUpAndSchoolLogin() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        // nextStartedActivity returns and removes the latest start, so each click is read on its
        // own.
        val opened = listOf(R.id.btnParentLogin, R.id.btnParentSignUp, R.id.btnSchoolLogin).map {
            welcome.findViewById<Button>(it).performClick()
            shadowOf(welcome).nextStartedActivity.component!!.className
        }
        assertEquals(listOf(LoginActivity::class.java, SignUpParentsActivity::class.java, SchoolLoginActivity::class.java)
                .map { it.name }, opened)
    }
}
