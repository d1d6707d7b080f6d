/*
 * Signs a school admin in with a mobile number and a password. A watcher on each field re-runs its
 * validator on every keystroke and swaps the field's end icon. The sign-in button runs validate,
 * then a network check, then posts both fields through ApiConnection.connectPost. A successful
 * answer is parsed with Gson into SchoolAdminData and stored through Constant, and the activity
 * then hands over to SchoolHomeActivity and finishes. Every other outcome ends in a toast.
 */
package school.myideal.intel.myidealschool.ui

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button

import com.google.gson.Gson

import java.util.HashMap

import okhttp3.Headers

import school.myideal.intel.myidealschool.R
import school.myideal.intel.myidealschool.connection.ApiCallBack
import school.myideal.intel.myidealschool.connection.ApiConnection
import school.myideal.intel.myidealschool.constant.Constant
import school.myideal.intel.myidealschool.constant.Utils
import school.myideal.intel.myidealschool.helper.ValidateHelper
import school.myideal.intel.myidealschool.model.BaseData
import school.myideal.intel.myidealschool.model.SchoolAdminData

/**
 * School admin login: mobile number and password go to login.php; the answer is stored as the
 * admin's data and the school home opens.
 */
class SchoolLoginActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Bound in onCreate after setContentView. Because both are lateinit, reading them before that
     * throws.
     */
    lateinit var edMobileSchool: TextInputEditText
    lateinit var edPasswordSchool: TextInputEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_school_login)
        edMobileSchool = findViewById(R.id.edMobileSchool)
        edPasswordSchool = findViewById(R.id.edPasswordSchool)
        findViewById<Button>(R.id.btnSchoolSignIn).setOnClickListener(this)
        // The lambdas read the field again on each call, so the icon follows the current text
        // rather than the text at setup.
        watch(edMobileSchool) { ValidateHelper.isValidPhoneNumber(edMobileSchool) }
        watch(edPasswordSchool) { ValidateHelper.validateEditText(edPasswordSchool) }
    }

    // Swaps the field's end icon between error and check mark on every keystroke.
    private fun watch(field: TextInputEditText, valid: () -> Boolean) {
        field.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // Only the end (right) slot gets a drawable. The zeros clear the other three
                // slots, replacing anything they held.
                field.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        if (valid()) R.drawable.ic_check_mark_green else R.drawable.ic_error_outline_red, 0)
            }

            // Only onTextChanged does work; TextWatcher requires the other two, which are left
            // empty.
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(editable: Editable) {}
        })
    }

    override fun onClick(view: View) {
        // Clicks from any other view fall through. validate runs before the network check, so a
        // bad form shows its own toast even when offline.
        if (view.id == R.id.btnSchoolSignIn && validate()) {
            if (!Utils.isNetworkAvailable(this)) {
                Utils.popToast(this, getString(R.string.internet_not_avail))
            } else {
                loginSchoolCallApi()
            }
        }
    }

    /**
     * Checks the mobile first, then the password, and stops at the first failure. With both fields
     * wrong, only the mobile toast appears and only its icon turns red. Returns true only when
     * both validators pass.
     */
    fun validate(): Boolean {
        if (!ValidateHelper.isValidPhoneNumber(edMobileSchool)) {
            Utils.popToast(this, getString(R.string.lbl_mobile_not_null))
            edMobileSchool.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)
            return false
        }
        if (!ValidateHelper.validateEditText(edPasswordSchool)) {
            Utils.popToast(this, getString(R.string._lbl_password_not_null))
            edPasswordSchool.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)
            return false
        }
        return true
    }

    private fun loginSchoolCallApi() {
        val params = HashMap<String, String>()
        // The field text is sent as typed, without trimming, under the keys mobileno and password.
        params["mobileno"] = edMobileSchool.text.toString()
        params["password"] = edPasswordSchool.text.toString()
        // Exactly one of the five listener methods runs for each request, as ApiConnectionTest
        // checks. Success moves on to the home screen; every other branch only shows a toast.
        ApiConnection.connectPost(this, "My Ideal School", true, null, ApiCallBack.loginSchool(params),
                object : ApiConnection.ConnectListener {
                    override fun onResponseSuccess(response: String, headers: Headers, code: Int) {
                        // The admin data is saved before the next screen starts. finish removes
                        // this login screen, so Back from home does not return to it.
                        Constant.setSchoolAdminData(this@SchoolLoginActivity,
                                Gson().fromJson(response, SchoolAdminData::class.java))
                        startActivity(Intent(this@SchoolLoginActivity, SchoolHomeActivity::class.java))
                        finish()
                    }

                    // A reply the server marks as failed, such as a wrong password answered with
                    // "Invalid mobile number or password". Its message is shown as received.
                    override fun onResponseFailure(response: BaseData, headers: Headers, code: Int) {
                        Utils.popToast(this@SchoolLoginActivity, response.message)
                    }

                    override fun onFailure(headers: Headers) {
                        Utils.popToast(this@SchoolLoginActivity, getString(R.string.failure))
                    }

                    override fun onConnectionFailure() {
                        Utils.popToast(this@SchoolLoginActivity, getString(R.string.errorCheckNet))
                    }

                    override fun onException(headers: Headers, code: Int) {
                        Utils.popToast(this@SchoolLoginActivity, getString(R.string.errorSomething))
                    }
                })
    }
}
