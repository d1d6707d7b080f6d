/*
 * Declares the Retrofit endpoints of the school and parent backend, each returning an unexecuted
 * Call whose reply is decoded into BaseData. Retrofit turns this interface into a proxy, and the
 * paths are relative, so they resolve against the base URL of whichever client creates it. Three
 * encodings are used: form fields in a POST body for FieldMap methods, URL query parameters for
 * QueryMap methods, and multipart bodies where a file is uploaded alongside named text parts.
 */
package school.myideal.intel.myidealschool.connection

import java.util.HashMap

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.QueryMap

import school.myideal.intel.myidealschool.model.BaseData

/**
 * Every method yields Call<BaseData>, so any endpoint's reply is parsed into the one BaseData
 * type, and no request is sent until the caller executes or enqueues that Call.
 */
interface Api {
    //---------------- State and District -----------
    @FormUrlEncoded
    @POST("getStates.php")
    fun getStateList(
            @FieldMap params: HashMap<String, String>?): Call<BaseData>

    /**
     * Map entries are appended to the URL query string, so their values show up in the URL rather
     * than in a body.
     */
    @GET("getDistricts.php")
    fun getDistic(
            @QueryMap params: HashMap<String, String>?): Call<BaseData>

    /**
     * Each text value travels as its own named part; the logo part has no name in its annotation,
     * so the MultipartBody.Part passed in must carry its own form-data name and filename.
     */
    @Multipart
    @POST("signUpSchool.php")
    fun signupSchool(
            @Part("schoolname") schoolname: RequestBody,
            @Part("mobileno") mobileNo: RequestBody,
            @Part("address") address: RequestBody,
            @Part("district") district: RequestBody,
            @Part("state") state: RequestBody,
            @Part("pincode") pincode: RequestBody,
            @Part("password") password: RequestBody,
            @Part schoollogo: MultipartBody.Part): Call<BaseData>

    @FormUrlEncoded
    @POST("signUpParents.php")
    fun signupParent(
            @FieldMap params: HashMap<String, String>?): Call<BaseData>

    /**
     * School and parent logins use the same form-field encoding but post to different paths.
     */
    @FormUrlEncoded
    @POST("login.php")
    fun loginSchool(
            @FieldMap params: HashMap<String, String>?): Call<BaseData>

    @FormUrlEncoded
    @POST("parentlogin.php")
    fun loginParnts(
            @FieldMap params: HashMap<String, String>?): Call<BaseData>

    @GET("classList.php")
    fun getClass(
            @QueryMap params: HashMap<String, String>?): Call<BaseData>

    @GET("sectionList.php")
    fun getSection(
            @QueryMap params: HashMap<String, String>?): Call<BaseData>

    @GET("studentDetails.php")
    fun getStudenProfile(
            @QueryMap params: HashMap<String, String>?): Call<BaseData>

    @FormUrlEncoded
    @POST("changeStatus.php")
    fun changeStudentStatus(
            @FieldMap params: HashMap<String, String>?): Call<BaseData>

    /**
     * Same multipart layout as school signup: named text parts plus one self-named file part.
     */
    @Multipart
    @POST("addHomeWork.php")
    fun addHomeWork(
            @Part("homeworktitle") homeworktitle: RequestBody,
            @Part("schoolId") schoolId: RequestBody,
            @Part("classId") classId: RequestBody,
            @Part("sectionId") sectionId: RequestBody,
            @Part document: MultipartBody.Part): Call<BaseData>

    @GET("homeWorkDetailsSchool.php")
    fun getSchoolHomeWorkDetails(
            @QueryMap params: HashMap<String, String>?): Call<BaseData>

    @FormUrlEncoded
    @POST("getCommentList.php")
    fun getCommentList(
            @FieldMap params: HashMap<String, String>?): Call<BaseData>

    @FormUrlEncoded
    @POST("getComment.php")
    fun getComment(
            @FieldMap params: HashMap<String, String>?): Call<BaseData>

    @FormUrlEncoded
    @POST("homeWorkcomment.php")
    fun addComment(
            @FieldMap params: HashMap<String, String>?): Call<BaseData>

    @FormUrlEncoded
    @POST("likeHomeWork.php")
    fun addLikeHomework(
            @FieldMap params: HashMap<String, String>?): Call<BaseData>

    /**
     * Twelve named text parts plus one file part, all of which callers fill by position; arguments
     * of the same RequestBody type can be swapped without a compile error, sending values under
     * the wrong part names.
     */
    @Multipart
    @POST("addStudent.php")
    fun addStudent(
            @Part("parentId") parentId: RequestBody,
            @Part("schoolId") schoolId: RequestBody,
            @Part("studentName") studentName: RequestBody,
            @Part("fatherName") fatherName: RequestBody,
            @Part("motherName") motherName: RequestBody,
            @Part("classId") classId: RequestBody,
            @Part("sectionId") sectionId: RequestBody,
            @Part("studentRoll") studentRoll: RequestBody,
            @Part("address") address: RequestBody,
            @Part("pincode") pincode: RequestBody,
            @Part("mobileNo") mobileNo: RequestBody,
            @Part("DOB") DOB: RequestBody,
            @Part document: MultipartBody.Part): Call<BaseData>

    @GET("homeWorkDetailsParents.php")
    fun getParentHomeWorkDetails(
            @QueryMap params: HashMap<String, String>?): Call<BaseData>

    @GET("getStudentDetails.php")
    fun getStudenDetaislParents(
            @QueryMap params: HashMap<String, String>?): Call<BaseData>


    @GET("getAnnouncement.php")
    fun getAnnouncement(
            @QueryMap params: HashMap<String, String>?): Call<BaseData>

    @GET("getAnnouncementParent.php")
    fun getAnnouncementParent(
            @QueryMap params: HashMap<String, String>?): Call<BaseData>

    @GET("getNotice.php")
    fun getNotice(
            @QueryMap params: HashMap<String, String>?): Call<BaseData>

    @GET("getHelpList.php")
    fun getHelp(
            @QueryMap params: HashMap<String, String>?): Call<BaseData>

    @FormUrlEncoded
    @POST("addAnnouncement.php")
    fun addAnnouncement(
            @FieldMap params: HashMap<String, String>?): Call<BaseData>

    /**
     * Sent as form fields in the body, so the values stay out of the URL.
     */
    @FormUrlEncoded
    @POST("changepass.php")
    fun changePassword(
            @FieldMap params: HashMap<String, String>?): Call<BaseData>

    @GET("getEvents.php")
    fun getEvents(
            @QueryMap params: HashMap<String, String>?): Call<BaseData>

    /**
     * Posts to the same path as the next method; each map key becomes a part name, and when
     * document is null Retrofit leaves the file part out.
     */
    @Multipart
    @POST("editstudent.php")
    fun udateStudentProfileDetails(
            @PartMap params: HashMap<String, RequestBody>,
            @Part document: MultipartBody.Part?): Call<BaseData>

    /**
     * Same endpoint with text parts only, for updates that carry no file.
     */
    @Multipart
    @POST("editstudent.php")
    fun udateStudentDetails(
            @PartMap params: HashMap<String, RequestBody>): Call<BaseData>
}
