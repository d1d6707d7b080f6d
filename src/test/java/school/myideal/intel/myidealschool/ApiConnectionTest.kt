/*
 * Checks that each kind of outcome from ApiConnection.connectPost reaches exactly one listener
 * method, and checks ValidateHelper's field rules. outcomes records one line per listener call and
 * waits until at least one has arrived and any loader dialog has closed. The requests come from
 * ApiCallBack against the test backend, from an endpoint the backend lacks, from a client aimed at
 * an address with no server, and from a listener that throws.
 */
package school.myideal.intel.myidealschool

import android.app.Dialog
import android.widget.EditText
import okhttp3.Headers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.http.GET
import school.myideal.intel.myidealschool.connection.Api
import school.myideal.intel.myidealschool.connection.ApiCallBack
import school.myideal.intel.myidealschool.connection.ApiConnection
import school.myideal.intel.myidealschool.helper.ValidateHelper
import school.myideal.intel.myidealschool.model.BaseData
import school.myideal.intel.myidealschool.ui.WelcomeActivity

/** L1: every ApiCallBack call ends in exactly one ConnectListener call; and the form checks. */
@RunWith(RobolectricTestRunner::class)
class ApiConnectionTest {

    /**
     * A request for a path the backend does not serve, used to reach the HTTP error branch.
     */
    interface Missing {
        @GET("missing.php")
        fun missing(): Call<BaseData>
    }

    private val activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()

    @Before
    fun startBackend() {
        Portal.backend
    }

    /** Runs the call through connectPost and returns the outcomes the listener saw. */
    private fun outcomes(call: Call<BaseData>, loader: Dialog? = null, throwOnSuccess: Boolean = false): List<String> {
        val seen = ArrayList<String>()
        ApiConnection.connectPost(activity, "test", loader != null, loader, call, object : ApiConnection.ConnectListener {
            override fun onResponseSuccess(response: String, headers: Headers, code: Int) {
                seen.add("success $code $response")
                if (throwOnSuccess) throw IllegalStateException("listener fault")
            }

            override fun onResponseFailure(response: BaseData, headers: Headers, code: Int) {
                seen.add("failure ${response.status} ${response.message}")
            }

            override fun onFailure(headers: Headers) {
                seen.add("http error")
            }

            override fun onConnectionFailure() {
                seen.add("no connection")
            }

            override fun onException(headers: Headers, code: Int) {
                seen.add("exception $code")
            }
        })
        // Waiting on the loader as well means the test sees the state after the dialog is
        // dismissed, not just after the first callback.
        Portal.waitFor { seen.isNotEmpty() && loader?.isShowing != true }
        return seen
    }

    @Test
    fun successHandsDataAsTextAndShowsTheLoaderMeanwhile() {
        val loader = Dialog(activity)
        val classes = outcomes(ApiCallBack.getClass(hashMapOf("schoolId" to "1")), loader)
        // The class list arrives as raw JSON text with code 200, and the loader shown meanwhile is
        // closed afterwards.
        assertTrue(classes.single(), classes.single().startsWith("success 200 [{\"classid\":\"1\",\"classname\":\"Class 1\""))
        assertFalse(loader.isShowing)
        val message = outcomes(ApiCallBack.signupParent(hashMapOf("schoolId" to "1", "mobileNo" to Portal.newMobile(),
                "password" to "p", "deviceId" to "d"))).single()
        // A plain message reaches the listener as bare text, without JSON quotes.
        assertFalse(message, message.contains("\""))
    }

    @Test
    fun eachOtherOutcomeGoesToItsOwnCallback() {
        val wrongPassword = outcomes(ApiCallBack.loginSchool(hashMapOf("mobileno" to "9876543210", "password" to "wrong")))
        // A wrong password is an answer, not an error. It goes to onResponseFailure with status 0
        // and the server's message.
        assertEquals(listOf("failure 0 Invalid mobile number or password"), wrongPassword)
        assertEquals(listOf("http error"), outcomes(ApiConnection.client.create(Missing::class.java).missing()))
        // Copies the client settings but sets a base URL on the loopback address where the test
        // expects no server, so the call cannot connect.
        val dead = ApiConnection.client.newBuilder().baseUrl("http://127.0.0.1:9/").build().create(Api::class.java)
        assertEquals(listOf("no connection"), outcomes(dead.getClass(hashMapOf("schoolId" to "1"))))
        // A throw from onResponseSuccess is caught and turned into onException with the response
        // code. It comes after the success entry, hence last.
        val thrown = outcomes(ApiCallBack.getHelp(hashMapOf("schoolId" to "1")), throwOnSuccess = true)
        assertEquals("exception 200", thrown.last())
    }

    @Test
    fun formChecks() {
        fun field(text: String) = EditText(activity).apply { setText(text) }
        // Whitespace-only text counts as empty; text with content between spaces passes.
        assertEquals(listOf(false, false, true), listOf("", "   ", " a ").map { ValidateHelper.validateEditText(field(it)) })
        // Exactly ten digits pass; nine digits, eleven digits or letters fail.
        assertEquals(listOf(true, false, false, false), listOf("9876543210", "987654321", "98765432100", "98765abcde")
                .map { ValidateHelper.isValidPhoneNumber(field(it)) })
        assertTrue(ValidateHelper.validateMatchPassword(field("abc1"), field("abc1")))
        assertFalse(ValidateHelper.validateMatchPassword(field("abc1"), field("abc2")))
    }
}
