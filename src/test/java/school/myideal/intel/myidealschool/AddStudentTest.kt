/*
 * Drives the add-student form end to end under Robolectric against the Portal backend. A logged-in
 * parent opens the form from the drawer. Each press of Add is checked to toast the next missing
 * value in order: name, date of birth, photo, class, section. The photo step covers both chooser
 * branches: a document picked from a provider, and a camera shot written to the fragment's own
 * file. The last step confirms the dialog and checks the saved row.
 */
package school.myideal.intel.myidealschool

import school.myideal.intel.myidealschool.Portal.toastOf
import android.app.Activity
import android.app.DatePickerDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import school.myideal.intel.myidealschool.ui.AddStudentFragment
import school.myideal.intel.myidealschool.ui.ParentsHomeActivity
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AddStudentTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Reading Portal.backend is the whole step, done before each test so the backend is in place
     * before the activity sends requests.
     */
    @Before
    fun startBackend() {
        Portal.backend
    }

    @Test
    fun parentAddsAStudentWithTheClassSectionDateAndPhotoPicked() {
        val parent = Portal.loginParent(app)
        val home = Robolectric.buildActivity(ParentsHomeActivity::class.java).setup().get()
        // Drawer row 2 opens the add-student form. The fragment swap is not immediate, hence the
        // wait that follows.
        Portal.pickDrawerRow(home, R.id.fragment_navigation_drawer_parent, 2)
        Portal.waitFor { home.supportFragmentManager.findFragmentById(R.id.container_body_parent) is AddStudentFragment }
        val fragment = home.supportFragmentManager.findFragmentById(R.id.container_body_parent)!!
        val form = fragment.view!!
        val add = form.findViewById<Button>(R.id.btnAddStudent)
        // With every field empty, the first check to fail is the student name.
        assertEquals(app.getString(R.string.lbl_student_name_not_null), toastOf { add.performClick() })

        listOf(R.id.edStudentName to "Asha Rao", R.id.edFatherName to "Ravi", R.id.edMotherName to "Uma",
                R.id.edRoll to "21", R.id.edAddress to "4 Hill St", R.id.edPincode to "560002", R.id.edMobile to "9000000002")
                .forEach { (id, text) -> form.findViewById<TextInputEditText>(id).setText(text) }
        // All text fields are now filled, so the date of birth is the first missing value.
        assertEquals(app.getString(R.string.lbl_student_dob_not_null), toastOf { add.performClick() })

        form.findViewById<EditText>(R.id.edStudentDOB).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from zero, so 4 is May and the field shows 07/05/2015, day
        // first.
        picker.updateDate(2015, 4, 7)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Portal.waitFor { form.findViewById<EditText>(R.id.edStudentDOB).text.toString() == "07/05/2015" }
        assertEquals(app.getString(R.string.lbl_student_profile_not_null), toastOf { add.performClick() })

        // The chooser offers the gallery and a camera. A picked document has bytes but no file path;
        // the camera writes the file whose content Uri it was handed and answers without data.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "docs"; name = "docs.Pick" } })
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cam"; name = "cam.Shoot" } })
        val document = Uri.parse("content://docs.test/document/1")
        Robolectric.setupContentProvider(Documents::class.java, "docs.test")
        shadowOf(app.contentResolver).registerInputStream(document, ByteArrayInputStream(Portal.PNG))
        ShadowToast.reset()
        // The first pass answers with the document's Uri. The second answers with no data at all,
        // as a camera does after writing to EXTRA_OUTPUT.
        for (picked in listOf(Intent().setData(document), null)) {
            form.findViewById<View>(R.id.imgStudentProfile).performClick()
            val chooser = shadowOf(home).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
            // The only initial intent is the camera one. Its output must be a content Uri that
            // names the same file as picUri.
            val output = (chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent)
                    .getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            val photo = File((fragment as AddStudentFragment).picUri!!.path!!)
            assertEquals(listOf("content", photo.name), listOf(output.scheme, output.lastPathSegment))
            // Written before the result arrives, so the camera pass finds real bytes in the file;
            // the document pass reads the registered stream instead.
            photo.writeBytes(Portal.PNG)
            shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, picked)
        }
        // Neither pass toasted, so both images were accepted.
        assertEquals(0, ShadowToast.shownToastCount())

        val classes = form.findViewById<Spinner>(R.id.spinnerStudenetClass)
        val sections = form.findViewById<Spinner>(R.id.spinnerStudentSection)
        assertEquals(app.getString(R.string.lbl_class_not_null), toastOf { add.performClick() })
        // Class and section lists load from the backend. Waiting for a selected view makes sure
        // the spinner has laid out before setSelection.
        Portal.waitFor { classes.adapter?.count == 4 && classes.selectedView != null }
        // Class position 2 and section position 2 end up as class id 2 and section id 4 in the
        // saved row, as checked at the end.
        classes.setSelection(2, false)
        Portal.waitFor { sections.adapter?.count == 3 && sections.selectedView != null }
        assertEquals(app.getString(R.string.lbl_section_not_null), toastOf { add.performClick() })
        sections.setSelection(2, false)
        Portal.waitFor { true }

        add.performClick()
        // Add opens a confirmation. Only its positive button sends the student, and the resulting
        // toast carries the server's message.
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Student added successfully",
                toastOf { confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick() })
        // The newest students row must belong to this parent and carry the picked values, with the
        // photo stored under a .png name.
        val student = Portal.rows("students").last()
        assertEquals(listOf(parent.parentid, "Asha Rao", "2", "4", "07/05/2015"),
                listOf("parent", "studentname", "classid", "sectionid", "dob").map { student[it] })
        assertTrue(student["photo"]!!.endsWith(".png"))
    }

    /** A document picker's provider: a document has a name and bytes, and no file path. */
    class Documents : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query returns one row naming photo.png, whatever the Uri. The form can therefore
         * read a display name even though the document has no file path.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
                MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("photo.png")) }
        override fun getType(uri: Uri) = "image/png"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
