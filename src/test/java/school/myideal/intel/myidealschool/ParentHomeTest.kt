/*
 * Exercises the parent's home: its drawer, the three tabs of the home pager, the student list and
 * details, help, and a start with no network. The helpers build ParentsHomeActivity, click a
 * drawer row, find the fragment shown in container_body_parent and read the non-empty texts of
 * each laid-out RecyclerView row through Portal.texts. settle runs after each step so answers from
 * the backend are applied before the test looks. The tab helper adds a student to a class and
 * section, moves the pager to a tab, returns its rows, and then runs pull-to-refresh online and
 * offline on the same list. Assertions compare visible texts, started intents and backend rows
 * such as likes.
 */
package school.myideal.intel.myidealschool

import school.myideal.intel.myidealschool.Portal.settle
import android.net.ConnectivityManager
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import school.myideal.intel.myidealschool.fragment.ParentsHomeWorkFragment
import school.myideal.intel.myidealschool.fragment.ParentsHomeFragment
import school.myideal.intel.myidealschool.model.ParentHomework
import school.myideal.intel.myidealschool.ui.AddStudentFragment
import school.myideal.intel.myidealschool.ui.ChangePasswordActivity
import school.myideal.intel.myidealschool.ui.CommentActivity
import school.myideal.intel.myidealschool.ui.FullScreenImageActivity
import school.myideal.intel.myidealschool.ui.StudentDetailsActivity
import school.myideal.intel.myidealschool.viewHolder.HomeWorkViewHolder
import school.myideal.intel.myidealschool.viewHolder.StudentParentViewHolder
import school.myideal.intel.myidealschool.ui.EventFragment
import school.myideal.intel.myidealschool.ui.HelpFragment
import school.myideal.intel.myidealschool.ui.MyStudentFragment
import school.myideal.intel.myidealschool.ui.ParentsHomeActivity

@RunWith(RobolectricTestRunner::class)
class ParentHomeTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Reading Portal.backend first makes its setup happen before any activity sends a request.
     */
    @Before
    fun startBackend() {
        Portal.backend
    }

    /**
     * Builds the home through setup and then settles, so the requests it sends on start have their
     * answers shown.
     */
    private fun home() = Robolectric.buildActivity(ParentsHomeActivity::class.java).setup().get().also { settle() }

    /**
     * Clicks the drawer row and settles so the new fragment or started activity is in place before
     * the caller checks.
     */
    private fun pick(home: ParentsHomeActivity, position: Int) {
        Portal.pickDrawerRow(home, R.id.fragment_navigation_drawer_parent, position)
        settle()
    }

    /**
     * The fragment now shown in the home's content container; the !! fails the test at once if the
     * container is empty.
     */
    private fun content(home: ParentsHomeActivity) = home.supportFragmentManager.findFragmentById(R.id.container_body_parent)!!

    /** The list, once the answer has set its adapter. */
    private fun list(home: ParentsHomeActivity, id: Int) = home.findViewById<RecyclerView>(id).also { r -> Portal.waitFor { r.adapter != null } }

    /** The non-empty texts of each laid-out row. */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { Portal.texts(list.getChildAt(it)).filter { t -> t.isNotEmpty() } }

    /** Opens the home tab at [position] for a parent whose student is in the class and section; pulls it online and offline. */
    private fun tab(position: Int, listId: Int, classId: String, sectionId: String): List<List<String>> {
        // The student is always named Ravi, which the notice test expects to see, in the class and
        // section the caller passes.
        Portal.addStudent(Portal.loginParent(app), "Ravi", classId, sectionId)
        val home = home()
        home.findViewById<ViewPager>(R.id.viewpager).currentItem = position
        val list = list(home, listId)
        // The rows are read before the pulls, so the result is what the first load showed; the
        // pulls afterwards only have to run through online and offline.
        return rows(list).also {
            Portal.pullAndScroll(list)
            Portal.pullOffline(Portal.swipeOf(list))
        }
    }

    @Test
    fun drawerOpensEachParentScreen() {
        // The home opens on the tabbed fragment; rows 1 to 4 swap the content fragment and the
        // action bar title, row 5 starts ChangePasswordActivity instead, and row 0 brings the tabs
        // back.
        Portal.loginParent(app)
        val home = home()
        val tabs = content(home).view!!.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Home Work", "Announcement", "Notice"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val shown = (1..4).map {
            pick(home, it)
            content(home).javaClass to home.supportActionBar!!.title.toString()
        }
        assertEquals(listOf(MyStudentFragment::class.java to "My Students", AddStudentFragment::class.java to "Add Student",
                EventFragment::class.java to "Events", HelpFragment::class.java to "Help"), shown)
        pick(home, 5)
        assertEquals(ChangePasswordActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        pick(home, 0)
        val pager = content(home).view!!.findViewById<ViewPager>(R.id.viewpager)
        assertEquals(ParentsHomeFragment::class.java, content(home).javaClass)
        // Two page views: the tab shown at item 0 plus its neighbour, since a ViewPager keeps one
        // page on each side of the current one by default.
        assertEquals(2, pager.childCount)
    }

    @Test
    fun homeworkTabLikesOpensCommentsAndPicture() {
        val parent = Portal.loginParent(app)
        Portal.addStudent(parent, "Asha", "3", "5")
        // The parent ID in the title keeps this homework apart from rows other tests add for the
        // same class and section.
        val title = "Maths P6 " + parent.parentid
        Portal.addHomework(title, "3", "5")
        val home = home()
        val list = list(home, R.id.homeWorkRecyclerParents)
        val tab = content(home).childFragmentManager.fragments
                .filterIsInstance<ParentsHomeWorkFragment>().single()
        // The position is found in the fragment's own homeworkList, since other homework for class
        // 3 section 5 may be listed too.
        val at = tab.homeworkList.indexOfFirst { it.hw.homeworktitle == title }
        // Scrolls the row into view and idles each time it is called, because a replaced adapter
        // or a scroll can rebind or recycle the holder found earlier.
        fun row(): HomeWorkViewHolder {
            list.scrollToPosition(at)
            shadowOf(Looper.getMainLooper()).idle()
            return list.findViewHolderForAdapterPosition(at) as HomeWorkViewHolder
        }
        assertEquals(listOf("Asha", title, "0"), row().run { listOf(txtUserName, txtHomeWorkTitle, txtTotalLike).map { it.text.toString() } })
        // A like replaces the adapter, so the old reference shows when the refreshed list has
        // arrived.
        val before = list.adapter
        row().likesImageView.performClick()
        Portal.waitFor { list.adapter !== before }
        settle()
        val homework = Portal.rows("homework").single { it["homeworktitle"] == title }
        // Exactly one likes row links this homework to this parent.
        assertEquals(1, Portal.rows("likes").count { it["homework"] == homework["homeworkid"] && it["parent"] == parent.parentid })
        assertEquals("1", row().txtTotalLike.text.toString())
        assertEquals(R.drawable.like, shadowOf(row().likesImageView.drawable).createdFromResId)
        row().commentImageView.performClick()
        val comments = shadowOf(home).nextStartedActivity
        // The parent's row sends comment as 2, where the school's homework list sends 1, along
        // with the homework ID.
        assertEquals(listOf(CommentActivity::class.java.name, "2", homework["homeworkid"]),
                listOf(comments.component!!.className, comments.getStringExtra("comment"), comments.getStringExtra("homeworkId")))
        row().imgHomework.performClick()
        val picture = shadowOf(home).nextStartedActivity
        assertEquals(FullScreenImageActivity::class.java.name, picture.component!!.className)
        // The picture URL is the backend's image base, the homework folder and the stored document
        // name.
        assertEquals(Portal.backend.imageUrl() + "homework/" + homework["document"], picture.getStringExtra("imageUrl"))

        // a row without its homework opens nothing
        tab.homeworkList.add(0, Gson().fromJson("""{"studentname":"Ravi","totalcomment":"0","totallike":"0"}""", ParentHomework::class.java))
        // The row goes straight into the fragment's list, so the adapter is told of the insert at
        // 0, then scrolled to so a holder is bound for it.
        list.adapter!!.notifyItemInserted(0)
        list.scrollToPosition(0)
        shadowOf(Looper.getMainLooper()).idle()
        (list.findViewHolderForAdapterPosition(0) as HomeWorkViewHolder).run { listOf(imgHomework, commentImageView, commentList) }
                .forEach { it.performClick() }
        // Null means none of the three clicks started anything, since the earlier picture intent
        // was already taken off the queue.
        assertNull(shadowOf(home).nextStartedActivity)
        Portal.pullAndScroll(list)
        Portal.pullOffline(Portal.swipeOf(list))
    }

    @Test
    fun announcementTabListsTheClassAnnouncements() {
        // A fresh mobile number as title suffix lets single pick this test's announcement out of
        // the class 2 section 4 list.
        val title = "Picnic " + Portal.newMobile()
        Portal.call("addAnnouncement.php", mapOf("school" to "1", "class" to "2", "section" to "4",
                "announcementtitle" to title, "description" to "<b>Bring</b> lunch", "announcementdate" to "05/01/2024"))
        // Texts containing 2024 are dropped so the date's display form doesn't matter; the bold
        // tag in the description is rendered, leaving the text Bring lunch.
        assertEquals(listOf(title, "Class : Class 2", "Bring lunch"),
                tab(1, R.id.announcementRecycler, "2", "4").single { it[0] == title }.filter { !it.contains("2024") })
    }

    @Test
    fun noticeTabListsTheStudentsNotices() {
        // The notice comes from data already in the backend for class 2 section 3; single shows
        // the student sees only one, and texts with 2023 are dropped to skip its date.
        assertEquals(listOf("Science project is due next week.", "Class : Class 2\nStudent : Ravi"),
                tab(2, R.id.noticeRecycler, "2", "3").single().filter { !it.contains("2023") })
    }

    @Test
    fun myStudentRowOpensItsDetails() {
        // Meera is added to class 1, section 2, with roll 21; her details below show that section
        // as B.
        Portal.addStudent(Portal.loginParent(app), "Meera", "1", "2", "21")
        val home = home()
        pick(home, 1)
        val list = list(home, R.id.studentParentsRecycler)
        assertEquals(listOf(listOf("Meera", "Class : Class 1", "21")), rows(list))
        (list.findViewHolderForAdapterPosition(0) as StudentParentViewHolder).linerItem.performClick()
        // The details screen is built from the intent the row started, so it shows exactly what
        // the list passed on.
        val details = Robolectric.buildActivity(StudentDetailsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertEquals(listOf("Meera", "Class : Class 1", "Section : B", "Roll No : 21", "Status : Active"),
                Portal.texts(details.findViewById<View>(R.id.txtDetailName).parent as View).filter { it.isNotEmpty() })
        Portal.pullAndScroll(list)
        Portal.pullOffline(Portal.swipeOf(list))
    }

    @Test
    fun helpListsTheSchoolsHelp() {
        Portal.loginParent(app)
        val home = home()
        pick(home, 4)
        val list = list(home, R.id.helpRecycler)
        // Only each row's first text, its title, is compared.
        assertEquals(listOf("Adding a student", "Office hours"), rows(list).map { it[0] })
        Portal.pullAndScroll(list)
        Portal.pullOffline(Portal.swipeOf(list))
    }

    @Test
    fun offlineHomeworkTabToastsAndSendsNoRequest() {
        Portal.addStudent(Portal.loginParent(app), "Asha", "3", "5")
        // The active network is cleared before the home is built, so its first load already sees
        // no connection.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val home = Robolectric.buildActivity(ParentsHomeActivity::class.java).setup().get()
        // The home must toast, show no loader dialog and leave the homework list without an
        // adapter.
        assertEquals(app.getString(R.string.internet_not_avail), ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(home.findViewById<RecyclerView>(R.id.homeWorkRecyclerParents).adapter)
    }
}
