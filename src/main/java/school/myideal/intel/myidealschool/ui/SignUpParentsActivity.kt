/*
 * Handles parent sign-up with three fields: school id, phone and password. Each field shows a live
 * red-or-green icon as the user types. The sign-up button runs validate, then a network check,
 * then posts the fields plus a Firebase device token through ApiConnection. Success toasts the
 * server text, opens LoginActivity and finishes this screen. Each of the four failure callbacks
 * shows its own toast. The text link opens LoginActivity while keeping this screen on the stack.
 */
package school.myideal.intel.myidealschool.ui

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.google.firebase.iid.FirebaseInstanceId

import okhttp3.Headers

import school.myideal.intel.myidealschool.R
import school.myideal.intel.myidealschool.connection.ApiCallBack
import school.myideal.intel.myidealschool.connection.ApiConnection
import school.myideal.intel.myidealschool.constant.Utils
import school.myideal.intel.myidealschool.helper.ValidateHelper
import school.myideal.intel.myidealschool.model.BaseData

class SignUpParentsActivity : AppCompatActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_parents)

        initViews()
    }

    private fun initViews() {
        findViewById<Button>(R.id.btnSignUpParents).setOnClickListener(this)
        findViewById<TextView>(R.id.txtSignupParents).setOnClickListener(this)

        setListenersToEditTexts()
    }

    /**
     * validate toasts its own message, so a failed check shows one toast here. The network toast
     * appears only after all three fields pass.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnSignUpParents -> {
                if (validate()) {
                    if (Utils.isNetworkAvailable(this@SignUpParentsActivity)) {
                        signupParentsCallApi()
                    } else {
                        Utils.popToast(this@SignUpParentsActivity, getString(R.string.internet_not_avail))
                    }
                }
            }
            R.id.txtSignupParents -> startActivity(Intent(this@SignUpParentsActivity, LoginActivity::class.java))
        }
    }

    /**
     * Each watcher repeats, on every change, the same ValidateHelper check that validate uses for
     * that field. It sets the right-hand drawable to the red error outline on failure or the green
     * check on success; beforeTextChanged and afterTextChanged are left empty.
     */
    private fun setListenersToEditTexts() {
        findViewById<TextInputEditText>(R.id.edSchoolIdParents).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // School id and password both use validateEditText, while phone uses
                // isValidPhoneNumber.
                if (!ValidateHelper.validateEditText(findViewById<TextInputEditText>(R.id.edSchoolIdParents))) {
                    findViewById<TextInputEditText>(R.id.edSchoolIdParents).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)
                } else {
                    findViewById<TextInputEditText>(R.id.edSchoolIdParents).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_mark_green, 0)
                }
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        findViewById<TextInputEditText>(R.id.edPhoneParents).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // Phone uses the same check as validate's second step, so a green check here means
                // that step will pass.
                if (!ValidateHelper.isValidPhoneNumber(findViewById<TextInputEditText>(R.id.edPhoneParents))) {
                    findViewById<TextInputEditText>(R.id.edPhoneParents).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)
                } else {
                    findViewById<TextInputEditText>(R.id.edPhoneParents).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_mark_green, 0)
                }
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        findViewById<TextInputEditText>(R.id.edPasswordParent).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // Password gets the same check as school id, not a length or format rule.
                if (!ValidateHelper.validateEditText(findViewById<TextInputEditText>(R.id.edPasswordParent))) {
                    findViewById<TextInputEditText>(R.id.edPasswordParent).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)
                } else {
                    findViewById<TextInputEditText>(R.id.edPasswordParent).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_mark_green, 0)
                }
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
    }

    /**
     * Runs the checks in order (school id, phone, password) and stops at the first failure, which
     * gets one toast and a red icon. For example, a blank school id plus a bad phone shows only
     * the school-id toast and leaves the phone icon as it was.
     */
    fun validate(): Boolean {
        if (!ValidateHelper.validateEditText(findViewById<TextInputEditText>(R.id.edSchoolIdParents))) {
            Utils.popToast(this@SignUpParentsActivity, getString(R.string.lbl_schoo_id_not_null))
            findViewById<TextInputEditText>(R.id.edSchoolIdParents).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)
            return false
        }

        if (!ValidateHelper.isValidPhoneNumber(findViewById<TextInputEditText>(R.id.edPhoneParents))) {
            Utils.popToast(this@SignUpParentsActivity, getString(R.string.lbl_mobile_not_null))
            findViewById<TextInputEditText>(R.id.edPhoneParents).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)
            return false
        }

        if (!ValidateHelper.validateEditText(findViewById<TextInputEditText>(R.id.edPasswordParent))) {
            Utils.popToast(this@SignUpParentsActivity, getString(R.string._lbl_password_not_null))
            findViewById<TextInputEditText>(R.id.edPasswordParent).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)
            return false
        }
        return true
    }

    private fun signupParentsCallApi() {

        var token: String
        try {
            // A null token makes !! throw, which the catch turns, like any other exception here,
            // into the literal "dummy".
            token = FirebaseInstanceId.getInstance().token!!

        } catch (e: Exception) {
            token = "dummy"
        }

        Log.d("FCMToken", "" + token)

        // The server receives the keys schoolId, mobileNo, password and deviceId, with field text
        // sent as typed and not trimmed.
        val params: HashMap<String, String> = HashMap()
        params.put("schoolId", findViewById<TextInputEditText>(R.id.edSchoolIdParents).text.toString())
        params.put("mobileNo", findViewById<TextInputEditText>(R.id.edPhoneParents).text.toString())
        params.put("password", findViewById<TextInputEditText>(R.id.edPasswordParent).text.toString())
        params.put("deviceId", token)

        // The body comes from ApiCallBack.signupParent(params), and exactly one listener callback
        // reports the outcome.
        ApiConnection.connectPost(this@SignUpParentsActivity, "My Ideal School", true, null, ApiCallBack.signupParent(params), object : ApiConnection.ConnectListener {
            // The raw response string is toasted as is; finishing after opening LoginActivity
            // keeps Back from returning to the filled form.
            override fun onResponseSuccess(response: String, headers: Headers, code: Int) {
                Utils.popToast(this@SignUpParentsActivity, response)
                startActivity(Intent(this@SignUpParentsActivity, LoginActivity::class.java))
                finish()
            }

            // Shows the message the server returned in BaseData.
            override fun onResponseFailure(responseData: BaseData, headers: Headers, code: Int) {
                Utils.popToast(this@SignUpParentsActivity, responseData.message)
            }

            // Each failure path only toasts, leaving the form filled in so the user can retry.
            override fun onConnectionFailure() {
                Utils.popToast(this@SignUpParentsActivity, getString(R.string.errorCheckNet))
            }

            override fun onFailure(headers: Headers) {
                Utils.popToast(this@SignUpParentsActivity, getString(R.string.failure))
            }

            override fun onException(headers: Headers, code: Int) {
                Utils.popToast(this@SignUpParentsActivity, getString(R.string.errorSomething))
            }
        })

    }
}
