/*
 * Checks EditText contents for the forms: non-blank text, a ten-digit phone number, and two
 * matching passwords.
 */
package school.myideal.intel.myidealschool.helper;

import android.widget.EditText;

/**
 * The form checks the screens share.
 */
public class ValidateHelper {

    // True when the field holds something other than blanks.
    public static boolean validateEditText(EditText editText) {
        return editText.getText().toString().trim().length() > 0;
    }

    // True for exactly ten digits.
    public static boolean isValidPhoneNumber(EditText editText) {
        // matches needs the whole text to fit, so spaces or a leading + fail.
        return editText.getText().toString().matches("[0-9]{10}");
    }

    /**
     * Exact, case-sensitive comparison; two empty fields count as matching.
     */
    public static boolean validateMatchPassword(EditText password, EditText rePassword) {
        return password.getText().toString().equals(rePassword.getText().toString());
    }
}
