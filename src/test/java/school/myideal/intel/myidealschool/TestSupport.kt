/*
 * Shared helpers for the Robolectric tests. They keep one lazily started PortalBackend per JVM,
 * which the app is pointed at, and set up data through direct HTTP calls to it instead of through
 * screens: parents, an admin session, students and homework. Their waits idle the main looper in a
 * loop, so posted UI work runs while the test thread polls for a condition. Helpers that store a
 * session through Constant write into the context passed in, and activities built later read it
 * from there.
 */
package school.myideal.intel.myidealschool

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import portalstub.PortalBackend
import school.myideal.intel.myidealschool.constant.Constant
import school.myideal.intel.myidealschool.helper.FragmentDrawerSchool
import school.myideal.intel.myidealschool.model.ParentData
import school.myideal.intel.myidealschool.model.SchoolAdminData
import java.util.concurrent.atomic.AtomicInteger

/** The backend stand-in, started once per run, and the steps the tests share. */
object Portal {
    /**
     * Starting sets the school.api.url property and the image base URL, so the backend must be
     * touched before a screen sends a request; lazy keeps it to one server shared by all test
     * classes in the JVM.
     */
    val backend: PortalBackend by lazy {
        PortalBackend.start().also {
            System.setProperty("school.api.url", it.apiUrl())
            Constant.SchoolAdminImageURL = it.imageUrl()
        }
    }
    private val http = OkHttpClient()
    /**
     * Counter behind newMobile, so every parent in a run gets a distinct number; signUpParents.php
     * refuses a mobile number already registered for the school.
     */
    private val mobiles = AtomicInteger(0)

    /** Idles the main looper until [done] holds, while the answers arrive on OkHttp's threads. */
    fun waitFor(done: () -> Boolean) {
        // Ten-second budget; the condition is checked after each idle, so one already true returns
        // after one pass, and running out throws IllegalStateException with "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            // Sleeping between passes lets background threads deliver answers and post their
            // results to the main looper.
            Thread.sleep(10)
        }
    }

    /** Posts a form or, with files, a multipart body straight to the stand-in; returns "data" as text. */
    fun call(endpoint: String, fields: Map<String, String>, file: Pair<String, ByteArray>? = null): String {
        // Without a file the fields go as a url-encoded form; with one, as multipart form data
        // whose file part has a fixed name and the image/png type.
        val body: RequestBody = if (file == null) {
            FormBody.Builder().apply { fields.forEach { (k, v) -> add(k, v) } }.build()
        } else {
            MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                fields.forEach { (k, v) -> addFormDataPart(k, v) }
                addFormDataPart(file.first, "upload.png", RequestBody.create(MediaType.parse("image/png"), file.second))
            }.build()
        }
        http.newCall(Request.Builder().url(backend.apiUrl() + endpoint).post(body).build()).execute().use {
            val answer = JsonParser().parse(it.body()!!.string()).asJsonObject
            // Any status other than 1 fails the setup step here with the whole answer as the
            // message, instead of at a later assertion.
            check(answer["status"].asInt == 1) { answer.toString() }
            val data = answer["data"]
            // Text data is returned unquoted, and an object or array as JSON text ready for Gson.
            return if (data.isJsonPrimitive) data.asString else data.toString()
        }
    }

    /**
     * A leading 7 followed by the counter padded to nine digits gives ten digits: the third call
     * yields 7000000003.
     */
    fun newMobile(): String = "7%09d".format(mobiles.incrementAndGet())

    /** Signs a new parent of school 1 up and logs it in through the stand-in. */
    fun newParent(): ParentData {
        // The same map serves both signup and login, and each endpoint reads only the keys it
        // needs; school 1 must exist in the backend's data.
        val login = mapOf("schoolId" to "1", "mobileNo" to newMobile(), "password" to "secret", "deviceId" to "t")
        call("signUpParents.php", login)
        return Gson().fromJson(call("parentlogin.php", login), ParentData::class.java)
    }

    /**
     * Also stores the new parent as the logged-in parent in context.
     */
    fun loginParent(context: Context): ParentData = newParent().also { Constant.setParentData(context, it) }

    /**
     * Logs in the same admin account SchoolTest types in and stores it as the school session in
     * context.
     */
    fun loginAdmin(context: Context): SchoolAdminData =
            Gson().fromJson(call("login.php", mapOf("mobileno" to "9876543210", "password" to "school123")),
                    SchoolAdminData::class.java).also { Constant.setSchoolAdminData(context, it) }

    /**
     * The defaults put the student in class 1, section 1, which the backend requires to belong to
     * school 1.
     */
    fun addStudent(parent: ParentData, name: String, classId: String = "1", sectionId: String = "1", roll: String = "11") {
        call("addStudent.php", mapOf("parentId" to parent.parentid, "schoolId" to "1", "studentName" to name,
                "fatherName" to "F", "motherName" to "M", "classId" to classId, "sectionId" to sectionId,
                "studentRoll" to roll, "address" to "A", "pincode" to "560001", "mobileNo" to "9000000000",
                "DOB" to "01/01/2015"), "profile" to PNG)
    }

    fun addHomework(title: String, classId: String = "1", sectionId: String = "1") {
        call("addHomeWork.php", mapOf("homeworktitle" to title, "schoolId" to "1", "classId" to classId,
                "sectionId" to sectionId), "document" to PNG)
    }

    /**
     * Returns the backend's live list, not a copy, so rows it changes later show through.
     */
    fun rows(table: String): List<Map<String, String>> = backend.rows(table)

    /** Waits until the loader of the last request is gone. */
    fun settle() = waitFor { ShadowDialog.getLatestDialog()?.isShowing != true }

    /** Runs [action] and returns the toast it shows, waiting for the answer when one is due. */
    fun toastOf(action: () -> Unit): String {
        // Resetting first makes the count below see only toasts shown by action.
        ShadowToast.reset()
        action()
        waitFor { ShadowToast.shownToastCount() > 0 }
        return ShadowToast.getTextOfLatestToast()
    }

    /** Clicks the row at [position] of the home screen's drawer, the fragment declared as [drawerId]. */
    fun pickDrawerRow(home: AppCompatActivity, drawerId: Int, position: Int) {
        // drawerList is read from the drawer fragment itself, so the cast fails if drawerId names
        // another fragment.
        val list = (home.supportFragmentManager.findFragmentById(drawerId) as FragmentDrawerSchool).drawerList
        // A row's holder exists only once the list has laid that position out.
        waitFor { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // One idle pass, so work posted by the click, such as a fragment transaction, runs before
        // the caller checks.
        waitFor { true }
    }

    /** Pulls [swipe] down as a finger does: its spinner starts, then its listener runs. */
    fun pull(swipe: SwipeRefreshLayout) {
        // Setting isRefreshing does not call the listener, so the listener is read from the
        // private mListener field and called directly, spinner first, as a pull does.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * The nearest SwipeRefreshLayout above view; first() throws if there is none.
     */
    fun swipeOf(view: View): SwipeRefreshLayout =
            generateSequence(view.parent) { it.parent }.filterIsInstance<SwipeRefreshLayout>().first()

    /** Pulls the shown [list] and scrolls it before the answer: the rows the pull dropped are gone, none is bound. */
    fun pullAndScroll(list: RecyclerView) {
        // Rows must be on screen first, otherwise the empty-list check below would hold trivially.
        check(list.childCount > 0) { "no rows shown" }
        pull(swipeOf(list))
        // The pull must have emptied the list before its answer, so even after a scroll no child
        // is laid out; then wait for the spinner to stop.
        list.scrollBy(0, 10_000)
        assertEquals(0, list.childCount)
        waitFor { !swipeOf(list).isRefreshing }
    }

    /** Offline, a pull of [swipe] only toasts, and its spinner stops. */
    fun pullOffline(swipe: SwipeRefreshLayout) {
        val app = RuntimeEnvironment.getApplication()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The current network info is kept and put back at the end, so steps after this one run
        // online again.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(app.getString(R.string.internet_not_avail), toastOf { pull(swipe) })
        assertFalse(swipe.isRefreshing)
        shadowOf(connectivity).setActiveNetworkInfo(network)
    }

    /** The texts of every visible TextView under [view]. */
    fun texts(view: View): List<String> = when {
        // A view that is not visible hides its whole subtree; Buttons and EditTexts are TextViews,
        // so their text is collected too.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Fixed bytes sent as the image part by addStudent and addHomework.
     */
    val PNG: ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==")
}
