/*
 * Holds app-wide constant values (preference keys, endpoint file names, request and status codes)
 * and static helpers that keep session data in SharedPreferences. A logged-in school admin or
 * parent object is turned into JSON with Gson and stored in its own private preferences file,
 * under a key with the same name as the file. The check, get and clear helpers read that same file
 * and key, so a set call must come first for get to return non-null. Sign-up fields are saved in
 * two steps into the default preferences and wiped together by clearRegisteraationData.
 */
package school.myideal.intel.myidealschool.constant;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.google.gson.Gson;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import school.myideal.intel.myidealschool.model.ParentData;
import school.myideal.intel.myidealschool.model.SchoolAdminData;

public class Constant {

    public static int APP_PHASE = 0;
    //BASE URL'S
    public static String SchoolAdminImageURL = "https://school-portal.example/app/assets/uploads/";

    // App Config Key
    public static final int NOTIFICATION_ID = 100;
    public static final int NOTIFICATION_ID_BIG_IMAGE = 101;
    public static final String TAG = "My Ideal School";

    public static final String SHARED_PREF = "ah_firebase";
    // Push Notification Key
    public static final String PUSH_NOTIFICATION = "pushNotification";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String TOPIC_GLOBAL = "global";

    // Splash Time Out
    public static long SPLASH_TIME_OUT = 3 * 1000;


    // Preference's Name
    public interface PREFERENCES {
        /**
         * Each value names both a private preferences file and the single key inside it that holds
         * the JSON record.
         */
        String schoolAdmin = "schoolAdmin";
        String parent = "parent";


    }

    /**
     * getBaseUrl returns LIVE, and all three entries hold the same value here.
     */
    public interface BASE_URL {

        String LOCAL = "https://school-portal.example/apps/apis/";
        String DEVELOPMENT = "https://school-portal.example/apps/apis/";
        String LIVE = "https://school-portal.example/apps/apis/";


    }

    public interface API_NAME {

        String LOGINSCHOOL = "login.php";
        String LOGINPARENTS = "parentlogin.php";
        String SIGNUP_SCHOOL = "signUpSchool.php";
        String SIGNUP_PARENT = "signUpParents.php";
        String GET_STUDENT_PROFILE = "studentDetails.php";
        String GET_PARENT_STUDENT_DETAILS = "getStudentDetails.php";
        String UPDATE_STUDENT = "editstudent.php";

        String ADD_STUDENT = "addStudent.php";
        String ADD_ANNOUNCEMENT = "addAnnouncement.php";
        String ADD_HOMEWORK = "addHomeWork.php";
        String CHANGE_PASSWORD = "changepass.php";

        String GET_ANNOUNCEMENT = "getAnnouncement.php";
        String GET_SECTION = "sectionList.php";
        String GET_SCHOOL_HOMEWORK = "homeWorkDetailsSchool.php";
        String GET_EVENTS = "getEvents.php";
        String CHANGE_STUDENT_STATUS = "changeStatus.php";

        //Get Classes
        String GET_CLASS = "classList.php";
        String GET_STATELIST = "getStates.php";
        String GET_DISTIC = "getDistricts.php";

        String GET_PARENT_HOMEWORK = "homeWorkDetailsParents.php";
        String ADD_LIKE_HOMEWORK = "likeHomeWork.php";
        String ADD_COMMENT = "homeWorkcomment.php";

        String GET_COMMENTS = "getCommentList.php";
        String GET_COMMENT = "getComment.php";
        String GET_NOTICE_PARENT = "getNotice.php";
        String GET_ANNOUNCEMENT_PARENT = "getAnnouncementParent.php";
        String GET_HELP = "getHelpList.php";

    }

    /**
     * USER_PERMISSION (0) is the request code Utils.requestPermissions passes, so the permission
     * result callback receives 0.
     */
    public interface REQUESTS {

        int USER_PERMISSION = 0;

        int CODE = 1;
        int GALLERY_PHOTO_PERMISSION = 2;
        int CAPTURE_PHOTO_PERMISSION = 3;
        int GALLERY_VIDEO_PERMISSION = 4;
        int CAPTURE_VIDEO_PERMISSION = 5;
        int PAYPAL_PERMISSION = 6;

    }

    // Handling API Status

    public interface STATUS_CODE {

        int EMPTY_DATABASE = 0;
        int OK = 1;
        int UNDEFINED = 3;
        int BAD_REQUEST = 4;
        int FILE_NOT_UPLOAD = 5;
        int UNAUTHORIZED_ACCESS = 401;

    }

    public interface DEVICE_TYPE {
        int ANDROID = 1;
        int IOS = 2;

    }

    // Request For Image Capture
    public static final int RESULT_GALLERY = 1;
    /**
     * RESULT_GALLERY (1) and RESULT_CAMERA (2) share values with REQUESTS.CODE and
     * REQUESTS.GALLERY_PHOTO_PERMISSION, so the two sets cannot be told apart if one activity uses
     * both as request codes.
     */
    public static final int RESULT_CAMERA = 2;

    /**
     * Keys in the default preferences: storeDataSignup1 writes the profile and name keys, and
     * storeDataSignup2 writes email through country name.
     */
    public static final String USER_PROF = "UserProf";
    public static final String USER_FNAME = "UserFname";
    public static final String USER_LNAME = "UserLname";
    public static final String USER_LOGIN_ID = "UserLoginid";
    public static final String USER_LOGIN_FIRST_NAME = "UserLoginFirstName";
    public static final String USER_LOGIN_LAST_NAME = "UserLoginLastName";
    public static final String USER_LOGIN_MOBILE = "UserLoginMobile";
    public static final String USER_LOGIN_EMAIL = "UserLoginEmail";
    public static final String USER_LOGIN_ACCESS_TOKEN = "UserLoginToken";
    public static final String USER_EMAIL = "UserEmail";
    public static final String USER_PASSWORD = "UserPassword";
    public static final String USER_MOBILE = "UserMobile";
    public static final String USER_COUNTRY_CODE = "UserCountryCode";
    public static final String USER_COUNTRY_NAME = "UserCountryName";

    // Save Data to Gson Format;
    public static void setSchoolAdminData(Context context, SchoolAdminData object) {
        Gson gson = new Gson();
        // Gson writes the object's fields as JSON, and a null object becomes the text "null",
        // which getSchoolAdminData later reads back as null.
        String json = gson.toJson(object);
        // The preferences file and the key inside it share one name, private to the app.
        // commit() writes synchronously, so the value is on disk when this returns; its boolean
        // result is not checked.
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences(PREFERENCES.schoolAdmin, Context.MODE_PRIVATE).edit();
        prefsEditor.putString(PREFERENCES.schoolAdmin, json);
        prefsEditor.commit();

    }

    /**
     * Mirrors setSchoolAdminData with the parent file and key, and replaces any earlier parent
     * record.
     */
    public static void setParentData(Context context, ParentData object) {
        Gson gson = new Gson();
        String json = gson.toJson(object);
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences(PREFERENCES.parent, Context.MODE_PRIVATE).edit();
        prefsEditor.putString(PREFERENCES.parent, json);
        prefsEditor.commit();

    }

    // Store Reg Data
    public static void storeDataSignup1(Context context, String user_prof, String user_fname, String user_lname) {
        // Writes to the app's default preferences, not the per-role files, so clearSchoolAdminData
        // and clearParentData leave these keys in place.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(USER_PROF, user_prof);
        editor.putString(USER_FNAME, user_fname);
        editor.putString(USER_LNAME, user_lname);
        editor.commit();
    }

    public static void storeDataSignup2(Context context, String user_email, String user_password, String user_mobile, String user_country_code, String user_country_name) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(USER_EMAIL, user_email);
        // The password is hashed before storing, and each call draws a fresh salt, so the same
        // password gives a different stored string every time. A null password throws at
        // toCharArray and nothing is committed.
        editor.putString(USER_PASSWORD, hashPassword(user_password));
        editor.putString(USER_MOBILE, user_mobile);
        editor.putString(USER_COUNTRY_CODE, user_country_code);
        editor.putString(USER_COUNTRY_NAME, user_country_name);
        editor.commit();

    }

    /**
     * The sign-up password is kept only as a salted PBKDF2 hash, Base64 "salt:hash", never as the
     * text itself.
     */
    private static String hashPassword(String password) {
        // 16 random bytes of salt, which Base64 turns into 24 characters.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        try {
            // 10000 iterations and a 256-bit key give a 32-byte hash, which is 44 Base64
            // characters, so the stored text is 24 + 1 + 44 = 69 characters.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // A missing algorithm becomes an unchecked exception that escapes storeDataSignup2
            // before its commit, so none of that step's fields are saved.
            throw new IllegalStateException(e);
        }
    }

    public static void clearRegisteraationData(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(USER_PROF, "");
        editor.putString(USER_FNAME, "");
        editor.putString(USER_LNAME, "");
        editor.putString(USER_EMAIL, "");
        editor.putString(USER_PASSWORD, "");
        editor.putString(USER_MOBILE, "");
        editor.putString(USER_COUNTRY_CODE, "");
        editor.putString(USER_COUNTRY_NAME, "");
        // At commit, SharedPreferences applies clear() before the puts no matter the call order.
        // The whole default file is emptied, including unrelated keys, and then the eight sign-up
        // keys are written back as empty strings.
        editor.clear();
        editor.commit();
    }

    /**
     * Empties the whole schoolAdmin file, but only when the key is present; otherwise nothing is
     * written.
     */
    public static void clearSchoolAdminData(Context context) {
        SharedPreferences appSharedPrefs = context.getSharedPreferences(PREFERENCES.schoolAdmin, Context.MODE_PRIVATE);
        if (appSharedPrefs.contains(PREFERENCES.schoolAdmin)) {
            SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
            prefsEditor.clear();
            prefsEditor.commit();

        }
    }

    public static void clearParentData(Context context) {
        SharedPreferences appSharedPrefs = context.getSharedPreferences(PREFERENCES.parent, Context.MODE_PRIVATE);
        if (appSharedPrefs.contains(PREFERENCES.parent)) {
            SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
            prefsEditor.clear();
            prefsEditor.commit();

        }
    }


    /**
     * True whenever the key exists, even if it holds the JSON text "null".
     */
    public static boolean checkSchoolAdminData(Context context) {
        Boolean val = false;
        SharedPreferences appSharedPrefs = context.getSharedPreferences(PREFERENCES.schoolAdmin, Context.MODE_PRIVATE);
        if (appSharedPrefs.contains(PREFERENCES.schoolAdmin)) {
            val = true;
        } else {
            val = false;
        }
        return val;
    }

    public static boolean checkParentData(Context context) {
        Boolean val = false;
        SharedPreferences appSharedPrefs = context.getSharedPreferences(PREFERENCES.parent, Context.MODE_PRIVATE);
        if (appSharedPrefs.contains(PREFERENCES.parent)) {
            val = true;
        } else {
            val = false;
        }
        return val;
    }


    /**
     * Returns null when nothing is stored. Stored text that is not valid JSON for SchoolAdminData
     * makes Gson throw.
     */
    public static SchoolAdminData getSchoolAdminData(Context context) {
        Gson gson = new Gson();
        SchoolAdminData obj = null;
        SharedPreferences appSharedPrefs = context.getSharedPreferences(PREFERENCES.schoolAdmin, Context.MODE_PRIVATE);
        if (appSharedPrefs.contains(PREFERENCES.schoolAdmin)) {
            String json = appSharedPrefs.getString(PREFERENCES.schoolAdmin, null);
            obj = gson.fromJson(json, SchoolAdminData.class);
        }

        return obj;
    }

    /**
     * Same contract as getSchoolAdminData, but for the parent file and key.
     */
    public static ParentData getParentData(Context context) {
        Gson gson = new Gson();
        ParentData obj = null;
        SharedPreferences appSharedPrefs = context.getSharedPreferences(PREFERENCES.parent, Context.MODE_PRIVATE);
        if (appSharedPrefs.contains(PREFERENCES.parent)) {
            String json = appSharedPrefs.getString(PREFERENCES.parent, null);
            obj = gson.fromJson(json, ParentData.class);
        }

        return obj;
    }

    /**
     * Every request base comes from here, so switching environments means changing which BASE_URL
     * entry this returns.
     */
    public static String getBaseUrl() {
        return BASE_URL.LIVE;
    }
}
