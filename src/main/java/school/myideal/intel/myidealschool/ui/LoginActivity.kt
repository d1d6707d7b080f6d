/*
 * Login screen for parents. On start it checks for saved school-admin or parent data and, if
 * either exists, opens the matching home screen and finishes. Otherwise it shows live
 * valid/invalid icons on the three inputs and asynchronously fetches the Firebase instance ID
 * token into `token`. Tapping sign in validates the fields and checks the network, then posts the
 * school ID, mobile number, password and token. A response whose status is "Active" is parsed with
 * Gson, stored through Constant, and opens the parent home screen; every other outcome ends in a
 * toast or nothing.
 */
package school.myideal.intel.myidealschool.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.gson.Gson

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_login.*

import okhttp3.Headers

import org.json.JSONObject

import school.myideal.intel.myidealschool.R
import school.myideal.intel.myidealschool.connection.ApiCallBack
import school.myideal.intel.myidealschool.connection.ApiConnection
import school.myideal.intel.myidealschool.constant.Constant
import school.myideal.intel.myidealschool.constant.Utils
import school.myideal.intel.myidealschool.helper.ValidateHelper
import school.myideal.intel.myidealschool.model.BaseData
import school.myideal.intel.myidealschool.model.ParentData

class LoginActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Holds the empty string until the Firebase callback succeeds; a failed lookup leaves it
     * empty, and the login request sends whatever value it holds at that moment.
     */
    var token: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initViews()
    }

    //------------------------------Init UI View Controller -----------------------------------

    private fun initViews() {
        // finish() inside this check does not return from initViews, so the click listener, text
        // watchers and token request are still set up even when the screen is redirecting.
        checkLoginOrNot()
        btnSignIn.setOnClickListener(this)
        setListenersToEditTexts()
        // The token arrives on a later callback, so a sign-in tapped before it completes sends the
        // value `token` held at that time.
        FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                    override fun onComplete(task: Task<InstanceIdResult>) {
                        // On failure the error is only logged and `token` keeps its previous
                        // value.
                        if (!task.isSuccessful) {
                            Log.d("FCMTOKEN", "getInstanceId failed", task.getException())
                            return
                        }
                        token = task.getResult()!!.getToken()
                        Log.d("FCMTOKEN", token)
                    }
                })
    }

    // Check User Already Login Or Not?
    private fun checkLoginOrNot() {
        // The school-admin check runs first, so if both kinds of saved data exist, the school home
        // screen wins.
        if (Constant.checkSchoolAdminData(this)) {
            startActivity(Intent(this, SchoolHomeActivity::class.java))
            finish()
        } else if (Constant.checkParentData(this)) {
            startActivity(Intent(this, ParentsHomeActivity::class.java))
            finish()
        }
    }
    //--------------------------------------------------------------------------------------------

    //--------------------------------------OnClick---------------------------------------------------
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnSignIn -> {
                if (validate()) {
                    // The network check only runs once validate() has passed; a failed validation
                    // has already shown its own toast, so nothing more is shown here.
                    if (!Utils.isNetworkAvailable(this)) {
                        Utils.popToast(this, getString(R.string.internet_not_avail))
                        return
                    } else {
                        loginParentsCallApi()
                    }
                }
            }
        }
    }
    //--------------------------------------------------------------------------------------------

    //------------------------------Validation Method---------------------------------------------
    // PURPOSE: To set onTextChangeListeners to the EditTexts
    private fun setListenersToEditTexts() {
        // Each keystroke re-runs the same check that validate() uses and swaps the right-hand
        // drawable between the red error icon and the green check mark.
        edSchoolIdLogin.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                if (!ValidateHelper.validateEditText(edSchoolIdLogin)) {
                    edSchoolIdLogin.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)
                } else {
                    edSchoolIdLogin.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_mark_green, 0)
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(editable: Editable) {}
        })

        // The phone field uses isValidPhoneNumber rather than the plain EditText check, matching
        // the phone rule in validate().
        edPhoneLogin.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                if (!ValidateHelper.isValidPhoneNumber(edPhoneLogin)) {
                    edPhoneLogin.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)
                } else {
                    edPhoneLogin.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_mark_green, 0)
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(editable: Editable) {}
        })

        edPassword.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                if (!ValidateHelper.validateEditText(edPassword)) {
                    edPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)
                } else {
                    edPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_mark_green, 0)
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(editable: Editable) {}
        })
    }

    // PURPOSE: To Validate EditTexts
    fun validate(): Boolean {

        // Checks run in field order and return at the first failure, so only one toast appears,
        // e.g. an empty school ID and a bad phone number show just the school ID message.
        if (!ValidateHelper.validateEditText(edSchoolIdLogin)) {
            Utils.popToast(this, getString(R.string.lbl_schoo_id_not_null))
            edSchoolIdLogin.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)
            return false
        }

        if (!ValidateHelper.isValidPhoneNumber(edPhoneLogin)) {
            Utils.popToast(this, getString(R.string.lbl_mobile_not_null))
            edPhoneLogin.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)
            return false
        }

        if (!ValidateHelper.validateEditText(edPassword)) {
            Utils.popToast(this, getString(R.string._lbl_password_not_null))
            edPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)
            return false
        }
        return true
    }

    /**
     * Called only after validate() passes and the network is available; the values are sent as
     * typed, with no trimming.
     */
    private fun loginParentsCallApi() {
        val params = HashMap<String, String>()
        params["schoolId"] = edSchoolIdLogin.text.toString()
        params["mobileNo"] = edPhoneLogin.text.toString()
        params["password"] = edPassword.text.toString()
        params["deviceId"] = token
        // The request body comes from ApiCallBack.loginParents with these four entries; the result
        // is delivered to one of the listener methods below.
        ApiConnection.connectPost(
                this, "My Ideal School", true, null,
                ApiCallBack.loginParents(params), object : ApiConnection.ConnectListener {
            override fun onResponseSuccess(response: String, headers: Headers, code: Int) {
                // JSONObject.get throws if the response has no "status" key; the comparison with
                // "Active" is by equals, so only that exact string value takes the success path.
                val status = JSONObject(response).get("status")
                if (status == "Active") {
                    // The whole response body is mapped onto ParentData and saved, and that saved
                    // data is what checkLoginOrNot finds on the next launch.
                    val loginResposeParents = Gson().fromJson<ParentData>(response, ParentData::class.java)
                    Constant.setParentData(this@LoginActivity, loginResposeParents)
                    val intent = Intent(this@LoginActivity, ParentsHomeActivity::class.java)
                    startActivity(intent)
                    finish()
                } else {
                    // Any other status, such as a non-string or differently cased value, keeps the
                    // user on this screen.
                    Utils.popToast(this@LoginActivity, getString(R.string.accountDeactivate))
                }
            }

            // The toast text is the message field of the server's error body.
            override fun onResponseFailure(response: BaseData, headers: Headers, code: Int) {
                Utils.popToast(this@LoginActivity, response.message)
            }

            override fun onFailure(headers: Headers) {
                Utils.popToast(this@LoginActivity, getString(R.string.failure))
            }

            override fun onConnectionFailure() {
                Utils.popToast(this@LoginActivity, getString(R.string.errorCheckNet))
            }

            // An exception reported by the connection produces no message and leaves the screen
            // unchanged.
            override fun onException(headers: Headers, code: Int) {

            }
        })
    }


    //--------------------------------------------------------------------------------------------
}
