/*
 * Gives the rest of the app one object from which to obtain each backend request as a
 * Call<BaseData>. Each method forwards its arguments unchanged to the matching Api method, so
 * paths, encodings and part names all come from Api. Nothing is sent here: the caller must execute
 * or enqueue the returned Call. A Retrofit Call runs only once, so a retry needs clone() or a
 * fresh call from this object.
 */
package school.myideal.intel.myidealschool.connection

import java.util.HashMap

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call

import school.myideal.intel.myidealschool.model.BaseData

object ApiCallBack {

    /**
     * The getter runs on every access, so each wrapper call builds a new Api proxy from
     * ApiConnection.client instead of reusing a stored one.
     */
    internal val restInterface: Api
        get() = ApiConnection.client.create(Api::class.java)

    /**
     * A null map compiles because the parameter is nullable, but Retrofit refuses it when the
     * request is built; pass an empty map instead.
     */
    fun getStateList(map: HashMap<String, String>?): Call<BaseData>{
        return restInterface.getStateList(map)
    }

    fun getDistic(map: HashMap<String, String>?): Call<BaseData>{
        return restInterface.getDistic(map)
    }

    /**
     * Arguments go to Api.signupSchool by position, and all but the last share the RequestBody
     * type, so reordering them here would send values under the wrong part names without a compile
     * error. imagenPerfil fills the unnamed logo part after the password.
     */
    fun signupSchool(
            requestSchoolName: RequestBody,
            requestSchoolMobile: RequestBody,
            requestSchoolAddress: RequestBody,
            requestSchoolDistic: RequestBody,
            requestSchoolState: RequestBody,
            requestSchoolPincode: RequestBody,
            requestPassword: RequestBody,
            imagenPerfil: MultipartBody.Part): Call<BaseData>{
        return restInterface.signupSchool(requestSchoolName,requestSchoolMobile,requestSchoolAddress,requestSchoolDistic,
                requestSchoolState,requestSchoolPincode,requestPassword,imagenPerfil)
    }

    fun signupParent(map: HashMap<String, String>?): Call<BaseData>{
        return restInterface.signupParent(map)
    }

    fun loginSchool(map: HashMap<String, String>?): Call<BaseData>{
        return restInterface.loginSchool(map)
    }

    /**
     * Forwards to the Api method loginParnts, which posts to the parent login path rather than the
     * school one.
     */
    fun loginParents(map: HashMap<String, String>?): Call<BaseData>{
        return restInterface.loginParnts(map)
    }

    fun getClass(map: HashMap<String, String>?): Call<BaseData>{
        return restInterface.getClass(map)
    }

    fun getSection(map: HashMap<String, String>?): Call<BaseData>{
        return restInterface.getSection(map)
    }

    fun getStudenProfile(map: HashMap<String, String>?): Call<BaseData>{
        return restInterface.getStudenProfile(map)
    }

    fun changeStudentStatus(map: HashMap<String, String>?): Call<BaseData>{
        return restInterface.changeStudentStatus(map)
    }

    /**
     * requestHomeworkDocument must be built with its own form-data name, since Api declares the
     * document part without one.
     */
    fun addHomeWork(
            requestHomeworkTitle: RequestBody,
            requestSchoolId: RequestBody,
            requestClassId: RequestBody,
            requestSectionId: RequestBody,
            requestHomeworkDocument: MultipartBody.Part): Call<BaseData>{
        return restInterface.addHomeWork(requestHomeworkTitle,requestSchoolId,requestClassId,requestSectionId,
                requestHomeworkDocument)
    }

    fun getSchoolHomeWorkDetails(map: HashMap<String, String>?): Call<BaseData>{
        return restInterface.getSchoolHomeWorkDetails(map)
    }

    fun getCommentList(map: HashMap<String, String>?): Call<BaseData>{
        return restInterface.getCommentList(map)
    }

    fun getComment(map: HashMap<String, String>?): Call<BaseData>{
        return restInterface.getComment(map)
    }

    fun addComment(map: HashMap<String, String>?): Call<BaseData>{
        return restInterface.addComment(map)
    }

    fun addLikeHomework(map: HashMap<String, String>?): Call<BaseData>{
        return restInterface.addLikeHomework(map)
    }

    /**
     * The thirteen arguments map one to one, in this order, onto Api.addStudent. dob is sent under
     * the part name DOB, and imagenPerfil becomes the unnamed document part.
     */
    fun addStudent(
            parentId: RequestBody,
            schoolId: RequestBody,
            studentName: RequestBody,
            fatherName: RequestBody,
            motherName: RequestBody,
            classId: RequestBody,
            sectionId: RequestBody,
            studentRoll: RequestBody,
            address: RequestBody,
            pincode: RequestBody,
            mobileNo: RequestBody,
            dob: RequestBody,
            imagenPerfil: MultipartBody.Part): Call<BaseData>{
        return restInterface.addStudent(parentId,schoolId,studentName,fatherName,motherName,
                classId,sectionId,studentRoll,address,pincode,mobileNo,dob,
                imagenPerfil)
    }

    fun getParentHomeWorkDetails(map: HashMap<String, String>?): Call<BaseData>{
        return restInterface.getParentHomeWorkDetails(map)
    }

    fun getStudenDetaislParents(map: HashMap<String, String>?): Call<BaseData>{
        return restInterface.getStudenDetaislParents(map)
    }

    /**
     * School and parent announcements come from separate paths, so callers pick between
     * getAnnouncement and getAnnouncementParent by role.
     */
    fun getAnnouncement(map: HashMap<String, String>?): Call<BaseData>{
        return restInterface.getAnnouncement(map)
    }

    fun getAnnouncementParent(map: HashMap<String, String>?): Call<BaseData>{
        return restInterface.getAnnouncementParent(map)
    }

    fun getNotice(map: HashMap<String, String>?): Call<BaseData>{
        return restInterface.getNotice(map)
    }

    fun getHelp(map: HashMap<String, String>?): Call<BaseData>{
        return restInterface.getHelp(map)
    }

    fun addAnnouncement(map: HashMap<String, String>?): Call<BaseData>{
        return restInterface.addAnnouncement(map)
    }

    /**
     * The map is forwarded as form fields in the POST body.
     */
    fun changePassword(map: HashMap<String, String>?): Call<BaseData>{
        return restInterface.changePassword(map)
    }

    fun getEvents(map: HashMap<String, String>?): Call<BaseData>{
        return restInterface.getEvents(map)
    }

    /**
     * A null imagenPerfil sends no file part, as udateStudentDetails does.
     */
    fun udateStudentProfileDetails(
            map: HashMap<String, RequestBody>,
            imagenPerfil: MultipartBody.Part?): Call<BaseData>{
        return restInterface.udateStudentProfileDetails(map,imagenPerfil)
    }

    /**
     * Use this when no file changes. The map keys are sent unchanged as part names on the same
     * editstudent.php path as udateStudentProfileDetails.
     */
    fun udateStudentDetails(map: HashMap<String, RequestBody>): Call<BaseData>{
        return restInterface.udateStudentDetails(map)
    }

}
