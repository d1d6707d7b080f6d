/*
 * Lets a user change their password from a screen with a toolbar, three password fields and a
 * submit button. As the user types, text watchers swap a red error or green check icon on each
 * field. On submit, validate stops at the first bad field with a toast. Only after validation
 * passes is network availability checked and the request sent. The request carries the parent id
 * from Constant.getParentData with the old and new passwords. Success closes the screen, and each
 * failure callback except onException shows a toast.
 */
package school.myideal.intel.myidealschool.ui

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button

import java.util.HashMap

import okhttp3.Headers

import school.myideal.intel.myidealschool.R
import school.myideal.intel.myidealschool.connection.ApiCallBack
import school.myideal.intel.myidealschool.connection.ApiConnection
import school.myideal.intel.myidealschool.constant.Constant
import school.myideal.intel.myidealschool.constant.Utils
import school.myideal.intel.myidealschool.helper.ValidateHelper
import school.myideal.intel.myidealschool.model.BaseData

/**
 * Class for Change Password Screen
 */
class ChangePasswordActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Kept as a field so the navigation click listener can be attached after setSupportActionBar
     * installs it as the action bar.
     */
    private var mToolbar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        initViews()
    }

    private fun initViews() {
        mToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(mToolbar)
        // supportActionBar is set by the setSupportActionBar call just above, which is why the !!
        // is relied on here.
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The up arrow acts like the back key, so the screen closes without sending anything.
        mToolbar!!.setNavigationOnClickListener { onBackPressed() }
        findViewById<Button>(R.id.btnSubmit).setOnClickListener(this)
        setListenersToEditTexts()
    }

    /**
     * Only btnSubmit is registered with this listener in initViews, so any other id falls through
     * with no action.
     */
    override fun onClick(view: View) {

        val id = view.id
        if (id == R.id.btnSubmit) {
            if (validate()) {
                // The connectivity check comes after validation, so a user who is offline still
                // sees field errors first.
                if (!Utils.isNetworkAvailable(this)) {
                    Utils.popToast(this, getString(R.string.internet_not_avail))
                } else {
                    changePasswordCallApi()
                }
            }

        }
    }

    /**
     * Method for validations
     */
    fun validate(): Boolean {
        // Checks run in field order (old, new, retyped), and the first failure returns. With old
        // and new both empty, only the old-password toast and red icon appear.
        if (!ValidateHelper.validateEditText(findViewById<TextInputEditText>(R.id.edOldPassword))) {
            Utils.popToast(this, getString(R.string.lb_old_pwd_not_null))
            findViewById<TextInputEditText>(R.id.edOldPassword)
                    .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)

            return false
        } else if (!ValidateHelper.validateEditText(findViewById<TextInputEditText>(R.id.edNewPassword))) {
            Utils.popToast(this, getString(R.string.lb_new_pwd_not_null))
            findViewById<TextInputEditText>(R.id.edNewPassword)
                    .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)

            return false
        } else if (!ValidateHelper.validateEditText(findViewById<TextInputEditText>(R.id.edReNewPassword))) {
            Utils.popToast(this, getString(R.string.lb_re_pwd_not_null))
            findViewById<TextInputEditText>(R.id.edReNewPassword)
                    .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)

            return false
        } else if (!ValidateHelper.validateMatchPassword(findViewById<TextInputEditText>(R.id.edNewPassword),
                findViewById<TextInputEditText>(R.id.edReNewPassword))) {

            // This check is reached only when all three fields pass validateEditText. No icon is
            // changed on a mismatch, so the green checks set by the watchers stay visible.
            Utils.popToast(this, getString(R.string.same_password))

            return false
        }
        return true
    }

    /**
     * Method to add listeners on EditTexts
     */
    private fun setListenersToEditTexts() {

        // Each watcher re-reads its own field on every change and swaps only the trailing
        // drawable: red when validateEditText fails, green otherwise. The three blocks differ only
        // in the field id they read and update.
        findViewById<TextInputEditText>(R.id.edOldPassword).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                if (!ValidateHelper.validateEditText(findViewById<TextInputEditText>(R.id.edOldPassword))) {
                    findViewById<TextInputEditText>(R.id.edOldPassword)
                            .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)
                } else {
                    findViewById<TextInputEditText>(R.id.edOldPassword)
                            .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_mark_green, 0)
                }
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        findViewById<TextInputEditText>(R.id.edNewPassword).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                if (!ValidateHelper.validateEditText(findViewById<TextInputEditText>(R.id.edNewPassword))) {
                    findViewById<TextInputEditText>(R.id.edNewPassword)
                            .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)
                } else {
                    findViewById<TextInputEditText>(R.id.edNewPassword)
                            .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_mark_green, 0)
                }
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        findViewById<TextInputEditText>(R.id.edReNewPassword).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                if (!ValidateHelper.validateEditText(findViewById<TextInputEditText>(R.id.edReNewPassword))) {
                    findViewById<TextInputEditText>(R.id.edReNewPassword)
                            .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)
                } else {
                    findViewById<TextInputEditText>(R.id.edReNewPassword)
                            .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_mark_green, 0)
                }
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
    }

    /**
     * Calling Webservice to change password
     */
    private fun changePasswordCallApi() {

        // The retyped password is not sent; it is used only for the local match check in validate.
        val map = HashMap<String, String>()
        map.put("parentid", Constant.getParentData(this).parentid)
        map.put("oldpass", findViewById<TextInputEditText>(R.id.edOldPassword).text.toString())
        map.put("newpass", findViewById<TextInputEditText>(R.id.edNewPassword).text.toString())

        ApiConnection.connectPost(this, "My Ideal School", true, null, ApiCallBack
                .changePassword(map), object : ApiConnection.ConnectListener {
            override fun onResponseSuccess(response: String, headers: Headers, statusCode: Int) {

                // The response body is not read; reaching this callback alone closes the screen.
                this@ChangePasswordActivity.finish()

            }

            override fun onResponseFailure(responseData: BaseData, headers: Headers, statusCode: Int) {

                // The message comes from the parsed BaseData and is shown as it is.
                Utils.popToast(this@ChangePasswordActivity, responseData.message)
            }


            override fun onException(headers: Headers, code: Int) {

            }

            override fun onFailure(headers: Headers) {
                // This shows a generic failure text, unlike onConnectionFailure below, which asks
                // the user to check the network.
                Utils.popToast(this@ChangePasswordActivity, getString(R.string.failure))
            }

            override fun onConnectionFailure() {

                Utils.popToast(this@ChangePasswordActivity, getString(R.string.errorCheckNet))
            }
        })
    }
}
