/*
 * Tests the school admin's screens: the homework list and its add form, the student list with
 * status change, details and search, and announcements as seen by admin and parent. The @Before
 * stores an admin login, so every activity opens for the school unless a test clears it. Spinners
 * are driven through pick, which waits for their data and then selects as a tap would, or
 * pickClassOnly, which fires the class listener with no row view. Lists are read by rows after a
 * forced tall layout so every row is bound. Some tests add their own rows to the backend's
 * sections table and remove them once the spinner has loaded, so no other test lists them.
 */
package school.myideal.intel.myidealschool

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.design.widget.TextInputEditText
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import school.myideal.intel.myidealschool.constant.Constant
import school.myideal.intel.myidealschool.ui.AddAnnouncementActivity
import school.myideal.intel.myidealschool.ui.AddHomeworkActivity
import school.myideal.intel.myidealschool.ui.AnnouncementActivity
import school.myideal.intel.myidealschool.ui.CommentActivity
import school.myideal.intel.myidealschool.ui.SchoolHomeActivity
import school.myideal.intel.myidealschool.ui.StudentDetailsActivity
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/** S3 homework list, S4 add homework, S5 students, S6 announcements, S7 add announcement. */
@RunWith(RobolectricTestRunner::class)
class SchoolListsTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Touching the backend and storing an admin before each test makes SchoolHomeActivity and the
     * add screens open for the school.
     */
    @Before
    fun loginAdmin() {
        Portal.backend
        Portal.loginAdmin(app)
    }

    /** The school home with the drawer row at [position] picked (0, homework, shows on start). */
    private fun home(position: Int): SchoolHomeActivity {
        val home = Robolectric.buildActivity(SchoolHomeActivity::class.java).setup().get()
        if (position > 0) Portal.pickDrawerRow(home, R.id.fragment_navigation_drawer_school, position)
        return home
    }

    /**
     * Waits for the spinner's list to arrive and be laid out, then picks [position] as a tap does: the
     * listener fires on layout with the row's view (Robolectric's one-argument setSelection passes none).
     */
    private fun pick(spinner: Spinner, position: Int) {
        // The adapter must hold more than position entries, so picking 3 waits for at least four,
        // where entry 0 is the prompt.
        Portal.waitFor { spinner.adapter != null && spinner.adapter.count > position }
        // The first idle lets the spinner lay out before the selection; the second lets the
        // listener and anything it sends run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // false only turns off the selection animation.
        spinner.setSelection(position, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** The texts of every row, laid out on a tall list so none is off screen. */
    private fun rows(list: RecyclerView): List<List<String>> {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        // After the tall layout childCount covers every bound row; Portal.texts returns all of a
        // row's texts, empty ones included.
        return (0 until list.childCount).map { Portal.texts(list.getChildAt(it)) }
    }

    /**
     * Today's date with the day first, so the fifth of March is written 05/03/ followed by the
     * four-digit year, as the add screens store it.
     */
    private fun today() = SimpleDateFormat("dd/MM/yyyy").format(Date())

    /**
     * Clicks any view by id, buttons and floating action buttons alike.
     */
    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /** A pick of [position] as the spinner reports it with no row view; the section spinner then offers only its prompt until the class's sections arrive. */
    private fun pickClassOnly(classes: Spinner, sections: Spinner, position: Int) {
        classes.onItemSelectedListener!!.onItemSelected(classes, null, position, position.toLong())
        // One entry means the class pick reset the section spinner to its prompt.
        assertEquals(1, sections.adapter.count)
    }

    /** With nothing picked, a pull loads nothing and its spinner stops. */
    private fun pullUnpicked(list: RecyclerView) {
        Portal.pull(Portal.swipeOf(list))
        // The indicator stopping shows the pull ended even though no class and section were
        // picked.
        assertFalse(Portal.swipeOf(list).isRefreshing)
    }

    @Test
    fun homeworkListRowOpensCommentsAndMenuOpensAdd() {
        // The nanosecond suffix keeps this title unique across tests and runs.
        val title = "Poem " + System.nanoTime()
        Portal.addHomework(title, "3", "5")
        val home = home(0)
        val classes = home.findViewById<Spinner>(R.id.spinnerClassHomeWork)
        val sections = home.findViewById<Spinner>(R.id.spinnerSectionHomeWork)
        val list = home.findViewById<RecyclerView>(R.id.homeWorkRecyclerSchool)
        pullUnpicked(list)
        // Class position 3 and section position 1 are the picks under which the homework added for
        // class 3 section 5 must appear.
        pick(classes, 3)
        pick(sections, 1)
        Portal.waitFor { list.adapter != null }
        val row = rows(list).indexOfFirst { it.contains(title) }
        // Each homework row also shows the school's name.
        assertTrue(rows(list)[row].contains("Green Valley Public School"))
        list.getChildAt(row).findViewById<View>(R.id.commentList).performClick()
        val comments = shadowOf(home).nextStartedActivity
        assertEquals(CommentActivity::class.java.name, comments.component!!.className)
        // The school's list sends comment as 1, where the parent's homework tab sends 2.
        assertEquals("1", comments.getStringExtra("comment"))
        assertEquals(Portal.rows("homework").single { it["homeworktitle"] == title }["homeworkid"],
                comments.getStringExtra("homeworkId"))
        // The floating button opens the add homework form.
        home.findViewById<FloatingActionButton>(R.id.fabAddHomeWork).performClick()
        assertEquals(AddHomeworkActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        Portal.pullAndScroll(list)
        Portal.pullOffline(Portal.swipeOf(list))

        // an empty third section of Class 1, listed by this test alone, shows no homework
        val empty = mutableMapOf("sectionid" to "7", "sectionname" to "C", "classid" to "1")
        Portal.backend.rows("sections").add(empty)
        // Class position 1 reloads the sections while the extra row exists, so it can be picked at
        // position 3, after the prompt and the two existing sections.
        pickClassOnly(classes, sections, 1)
        val shown = list.adapter
        pick(sections, 3)
        // The row is removed only after the pick, so the spinner was loaded with it but later
        // tests never see it.
        Portal.backend.rows("sections").remove(empty)
        // Waiting for a new adapter shows the empty section's answer replaced the earlier list
        // before rows are counted.
        Portal.waitFor { list.adapter !== shown }
        assertEquals(0, rows(list).size)
    }

    @Test
    fun addHomeworkRefusesMissingFieldsThenUploadsTheDocument() {
        val add = Robolectric.buildActivity(AddHomeworkActivity::class.java).setup().get()
        val title = "Sums " + System.nanoTime()
        val toasts = mutableListOf<String>()
        // Each step fills one more field after a click, so four clicks give one toast per missing
        // field in form order: class, section, title, then document; the last step does nothing.
        val steps = listOf<() -> Unit>(
                { pick(add.findViewById(R.id.spinnerClassAddHomework), 2) },
                { pick(add.findViewById(R.id.spinnerSectionAddHomework), 2) },
                { add.findViewById<TextInputEditText>(R.id.edHomeworkTitle).setText(title) }, {})
        for (step in steps) {
            click(add, R.id.btnAddHomework)
            // The toast is read straight after the click, as each refusal shows its toast at once.
            toasts += ShadowToast.getTextOfLatestToast()
            step()
        }
        assertEquals(listOf(R.string.lbl_class_not_null, R.string.lbl_section_not_null, R.string.lbl_homework_title,
                R.string.lbl_document_not_null).map { app.getString(it) }, toasts)
        // Class is set again through the listener at position 2, which resets the sections to
        // their prompt, so section position 2 is picked again on the fresh list.
        pickClassOnly(add.findViewById(R.id.spinnerClassAddHomework), add.findViewById(R.id.spinnerSectionAddHomework), 2)
        pick(add.findViewById(R.id.spinnerSectionAddHomework), 2)

        // The document button asks for a result with ACTION_GET_CONTENT; the test answers that
        // same request itself.
        click(add, R.id.btnPickDocument)
        val request = shadowOf(add).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // nanoTime in the content makes the bytes unique, so reading them back proves this upload
        // rather than an earlier file.
        val bytes = "week sheet ${System.nanoTime()}".toByteArray()
        val file = File(app.cacheDir, "sheet.pdf").apply { writeBytes(bytes) }
        // RESULT_OK with a file URI from the cache stands where the picker's answer would be.
        shadowOf(add).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        click(add, R.id.btnAddHomework)
        Portal.waitFor { add.isFinishing }
        assertEquals("Homework added successfully", ShadowToast.getTextOfLatestToast())
        val stored = Portal.rows("homework").single { it["homeworktitle"] == title }
        // Class position 2 and section position 2 come back as classid 2 and sectionid 4, with
        // school 1 and today's date.
        assertEquals(listOf(title, "1", "2", "4", today()),
                listOf("homeworktitle", "school", "classid", "sectionid", "homeworkdate").map { stored[it] })
        // The document is fetched over HTTP from the image URL and must hold exactly the bytes
        // written.
        assertArrayEquals(bytes, URL(Portal.backend.imageUrl() + "homework/" + stored["document"]).readBytes())
    }

    @Test
    fun studentsListChangesStatusAndOpensDetails() {
        val name = "Asha " + System.nanoTime()
        // A parent made by newParent owns the student, so the admin login stays in place.
        Portal.addStudent(Portal.newParent(), name, "2", "4", "31")
        // an empty third section of Class 2, listed by this test alone
        val empty = mutableMapOf("sectionid" to "6", "sectionname" to "C", "classid" to "2")
        Portal.backend.rows("sections").add(empty)
        // Drawer row 2 opens the student list.
        val home = home(2)
        // Class position 2 then section position 2 list section B of Class 2, the section 4 where
        // roll 31 was added.
        pick(home.findViewById(R.id.spinnerClass), 2)
        pick(home.findViewById(R.id.spinnerSection), 2)
        // The extra section is removed after the spinner loaded it, so it can still be picked at
        // position 3 later in this test.
        Portal.backend.rows("sections").remove(empty)
        val list = home.findViewById<RecyclerView>(R.id.studentParentRecycler)
        Portal.waitFor { list.adapter != null }
        // rows binds every row, so the index found there is also the child index getChildAt needs.
        var row = list.getChildAt(rows(list).indexOfFirst { it.contains(name) })
        assertTrue(Portal.texts(row).containsAll(listOf("Class : Class 2 / Section : B", "Roll No : 31")))
        assertTrue(row.findViewById<RadioButton>(R.id.rdbActive).isChecked)

        // A status change replaces the adapter, so the old reference shows when the refreshed list
        // is bound.
        val before = list.adapter
        row.findViewById<RadioButton>(R.id.rdbDeActive).performClick()
        Portal.waitFor { list.adapter !== before }
        assertEquals("Status changed to Inactive", ShadowToast.getTextOfLatestToast())
        assertEquals("Inactive", Portal.rows("students").single { it["studentname"] == name }["status"])
        // The row is looked up again because the old view was bound by the replaced adapter.
        row = list.getChildAt(rows(list).indexOfFirst { it.contains(name) })
        assertTrue(row.findViewById<RadioButton>(R.id.rdbDeActive).isChecked)

        // Clicking the row itself opens details with the student passed as text in studentData.
        row.performClick()
        val details = shadowOf(home).nextStartedActivity
        assertEquals(StudentDetailsActivity::class.java.name, details.component!!.className)
        assertTrue(details.getStringExtra("studentData")!!.contains(name))

        val shown = list.adapter
        // The empty section at position 3 must replace the list with no rows.
        pick(home.findViewById(R.id.spinnerSection), 3)
        Portal.waitFor { list.adapter !== shown }
        assertEquals(0, rows(list).size)
        // A search on the empty list still shows nothing.
        home.findViewById<EditText>(R.id.edtSearchStudent).setText("ab")
        assertEquals(0, rows(list).size)
    }

    @Test
    fun scrollingTheStudentsSendsNoStatusChange() {
        val parent = Portal.newParent()
        // a section of Class 1 for this test alone, its second half Inactive
        val section = mutableMapOf("sectionid" to "8", "sectionname" to "D", "classid" to "1")
        Portal.backend.rows("sections").add(section)
        // Twelve students get rolls 0 to 11; the last six are then set Inactive through
        // changeStatus.php, so the list mixes both radio states.
        repeat(12) { Portal.addStudent(parent, "Dev $it", "1", "8", "$it") }
        val students = { Portal.rows("students").filter { it["sectionid"] == "8" } }
        students().drop(6).forEach {
            Portal.call("changeStatus.php", mapOf("studentId" to it["studentid"]!!, "classId" to "1", "sectionId" to "8", "status" to "Inactive"))
        }
        // Statuses are taken before the screen opens; scrolling rebinds rows with their radio
        // buttons checked, and the final comparison shows no rebind sent a change.
        val statuses = students().map { it["status"] }
        val home = home(2)
        val classes = home.findViewById<Spinner>(R.id.spinnerClass)
        val sections = home.findViewById<Spinner>(R.id.spinnerSection)
        val list = home.findViewById<RecyclerView>(R.id.studentParentRecycler)
        pullUnpicked(list)
        pick(classes, 1)
        // Section D is the third section of Class 1 after the prompt and the two existing ones,
        // hence position 3.
        pick(sections, 3)
        Portal.backend.rows("sections").remove(section)
        Portal.waitFor { list.childCount > 0 }
        // Twelve steps of 150 pixels down and twelve back up, idling after each, recycle and
        // rebind rows in both directions.
        for (dy in listOf(150, -150)) repeat(12) { list.scrollBy(0, dy); shadowOf(Looper.getMainLooper()).idle() }
        // The sleep and settle give any request a rebind might have sent time to reach the backend
        // before statuses are compared.
        Thread.sleep(300)
        Portal.settle()
        assertEquals(statuses, students().map { it["status"] })
        Portal.pullAndScroll(list)
        Portal.pullOffline(Portal.swipeOf(list))
        // Picking class position 2 with no section must reset the sections to their prompt.
        pickClassOnly(classes, sections, 2)
    }

    @Test
    fun searchFiltersStudentsByNameOrRollOnce() {
        val parent = Portal.newParent()
        // The last six digits of nanoTime tag this test's names and rolls; names must end with the
        // tag, so students other tests put in the same section are left out.
        val tag = System.nanoTime().toString().takeLast(6)
        // Ravi's name also holds his roll, 7 plus the tag, so one search matches him by both.
        listOf("Ravi 7$tag" to "7$tag", "Meera $tag" to "8$tag", "Kabir $tag" to "9$tag").forEach { (name, roll) ->
            Portal.addStudent(parent, name, "2", "3", roll)
        }
        val home = home(1)
        val search = home.findViewById<EditText>(R.id.edtSearchStudent)
        // Text typed before the list loads does not hide it: the loaded list still shows all three
        // students.
        search.setText("x")
        pick(home.findViewById(R.id.spinnerClass), 2)
        pick(home.findViewById(R.id.spinnerSection), 1)
        val list = home.findViewById<RecyclerView>(R.id.studentParentRecycler)
        Portal.waitFor { list.adapter != null }
        val names = { rows(list).map { it.first() }.filter { it.endsWith(tag) } }
        assertEquals(3, names().size)
        // MEERA finds Meera regardless of case, 9 plus the tag matches only Kabir's roll, 7 plus
        // the tag lists Ravi once though name and roll both match, and an empty search restores
        // all three in their first order.
        val shown = listOf("MEERA", "9$tag", "7$tag", "").map { search.setText(it); names() }
        assertEquals(listOf(listOf("Meera $tag"), listOf("Kabir $tag"), listOf("Ravi 7$tag"),
                listOf("Ravi 7$tag", "Meera $tag", "Kabir $tag")), shown)
    }

    @Test
    fun adminAnnouncementsListAndAddButtonOpensAdd() {
        val title = "Holiday " + System.nanoTime()
        Portal.call("addAnnouncement.php", mapOf("school" to "1", "class" to "1", "section" to "2",
                "announcementtitle" to title, "description" to "No classes", "announcementdate" to "05/03/2024"))
        // Drawer row 3 starts AnnouncementActivity instead of swapping a fragment; the started
        // intent is used to build it.
        val home = home(3)
        val announcements = Robolectric.buildActivity(AnnouncementActivity::class.java,
                shadowOf(home).nextStartedActivity).setup().get()
        val list = announcements.findViewById<RecyclerView>(R.id.announcementRecycler)
        Portal.waitFor { list.adapter != null }
        assertTrue(rows(list).any { it.containsAll(listOf(title, "No classes")) })
        // The add menu is visible for the admin.
        assertEquals(View.VISIBLE, announcements.findViewById<FloatingActionMenu>(R.id.febMenu).visibility)
        click(announcements, R.id.fabAddAnnouncement)
        assertEquals(AddAnnouncementActivity::class.java.name,
                shadowOf(announcements).nextStartedActivity.component!!.className)
        Portal.pullAndScroll(list)
        Portal.pullOffline(Portal.swipeOf(list))
    }

    @Test
    fun parentAnnouncementsKeepTheAddMenuHiddenWhileScrolling() {
        // Clearing the admin leaves only the parent login, so the announcement screen opens for a
        // parent.
        Constant.clearSchoolAdminData(app)
        Portal.addStudent(Portal.loginParent(app), "Ravi", "3", "5")
        // Ten announcements for the student's class and section give the list enough rows to
        // scroll.
        repeat(10) {
            Portal.call("addAnnouncement.php", mapOf("school" to "1", "class" to "3", "section" to "5",
                    "announcementtitle" to "Notice $it", "description" to "Read it", "announcementdate" to "05/03/2024"))
        }
        val announcements = Robolectric.buildActivity(AnnouncementActivity::class.java).setup().get()
        val list = announcements.findViewById<RecyclerView>(R.id.announcementRecycler)
        Portal.waitFor { list.childCount > 0 }
        val menu = announcements.findViewById<FloatingActionMenu>(R.id.febMenu)
        assertEquals(View.GONE, menu.visibility)
        // Scrolling down and then partly back up must still leave the menu hidden for a parent.
        list.scrollBy(0, 300)
        list.scrollBy(0, -100)
        assertEquals(View.GONE, menu.visibility)
    }

    @Test
    fun addAnnouncementIsRefusedWithoutClassOrSectionThenStored() {
        val add = Robolectric.buildActivity(AddAnnouncementActivity::class.java).setup().get()
        val title = "Trip " + System.nanoTime()
        add.findViewById<TextInputEditText>(R.id.edAnntitle).setText(title)
        add.findViewById<TextInputEditText>(R.id.edAnnDesc).setText("Bring lunch")
        // A lambda so each call reads the table afresh.
        val stored = { Portal.rows("announcements").filter { it["title"] == title } }
        // Two clicks: the first with no class picked, the second after class position 1 is picked
        // but no section; each toast is paired with the latest dialog.
        val toasts = listOf(R.id.spinnerClassAddAnnouncement, R.id.spinnerSectionAddAnnouncement).map {
            click(add, R.id.btAddAnouncement)
            // a posted form would show the loader at once
            (ShadowToast.getTextOfLatestToast() to ShadowDialog.getLatestDialog()).also { _ -> pick(add.findViewById(it), 1) }
        }
        // Both clicks give their toast with no dialog, and nothing was stored.
        assertEquals(listOf(R.string.lbl_class_not_null, R.string.lbl_section_not_null).map { app.getString(it) to null }, toasts)
        assertEquals(0, stored().size)
        // Class and section are set again, class through its listener and section at position 1,
        // before the real submit.
        pickClassOnly(add.findViewById(R.id.spinnerClassAddAnnouncement), add.findViewById(R.id.spinnerSectionAddAnnouncement), 1)
        pick(add.findViewById(R.id.spinnerSectionAddAnnouncement), 1)
        click(add, R.id.btAddAnouncement)
        Portal.waitFor { add.isFinishing }
        assertEquals("Announcement added successfully", ShadowToast.getTextOfLatestToast())
        // Class position 1 and section position 1 are stored as classid 1 and sectionid 1, with
        // school 1 and today's date.
        assertEquals(listOf("1", "1", "1", "Bring lunch", today()),
                listOf("school", "classid", "sectionid", "description", "announcementdate").map { stored().single()[it] })
    }
}
