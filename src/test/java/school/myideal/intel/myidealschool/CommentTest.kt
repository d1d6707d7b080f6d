/*
 * Tests the homework comment screen in its two modes. Mode 2 is for a parent: it has an input row
 * and lists only that parent's comments. Mode 1 is for an admin: it is read-only and lists all
 * comments. Each test starts with a fresh homework for class 2 section 4 that already carries
 * another parent's comment, so whether that comment shows tells the modes apart. Each comment is
 * posted through homeWorkcomment.php with a new student of the commenting parent.
 */
package school.myideal.intel.myidealschool

import school.myideal.intel.myidealschool.Portal.settle
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import school.myideal.intel.myidealschool.model.ParentData
import school.myideal.intel.myidealschool.ui.CommentActivity

@RunWith(RobolectricTestRunner::class)
class CommentTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var homework: String

    /** A homework of class 2 section 4 that another parent's student "Other" has commented on. */
    @Before
    fun homeworkWithAComment() {
        // A fresh mobile number makes the title unique, so single finds this homework among those
        // left by earlier tests.
        val title = "Essay " + Portal.newMobile()
        Portal.addHomework(title, "2", "4")
        homework = Portal.rows("homework").single { it["homeworktitle"] == title }["homeworkid"]!!
        comment(Portal.newParent(), "Other", "From another parent")
    }

    private fun student(parent: ParentData, name: String): String {
        Portal.addStudent(parent, name, "2", "4")
        // The newest students row of that parent is the one just added.
        return Portal.rows("students").last { it["parent"] == parent.parentid }["studentid"]!!
    }

    private fun comment(parent: ParentData, name: String, text: String) = Portal.call("homeWorkcomment.php", mapOf("schoolId" to "1",
            "parentId" to parent.parentid, "homeworkId" to homework, "studentId" to student(parent, name), "comment" to text))

    /**
     * Opens CommentActivity with the mode and homework extras. settle lets the first load finish
     * before the test reads the list.
     */
    private fun open(mode: String, studentId: String = "") = Robolectric.buildActivity(CommentActivity::class.java,
            Intent(app, CommentActivity::class.java).putExtra("comment", mode).putExtra("homeworkId", homework)
                    .putExtra("studentId", studentId).putExtra("studentname", "Kiran")).setup().get().also { settle() }

    /** Student name and message of each shown comment. */
    private fun shown(screen: CommentActivity) = screen.findViewById<RecyclerView>(R.id.rvComment)
            .let { list -> (0 until list.childCount).map { Portal.texts(list.getChildAt(it)).take(2) } }

    @Test
    fun parentPostsACommentAndSeesItsOwn() {
        val parent = Portal.loginParent(app)
        val screen = open("2", student(parent, "Kiran"))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.linearComment).visibility)
        // The other parent's comment is not listed for this parent.
        assertEquals(emptyList<List<String>>(), shown(screen))
        val list = screen.findViewById<RecyclerView>(R.id.rvComment)
        Portal.pull(Portal.swipeOf(list))
        // the empty answer stops the spinner
        Portal.waitFor { !Portal.swipeOf(list).isRefreshing }
        screen.findViewById<Button>(R.id.btnComment).performClick()
        assertEquals("Please Enter Message", ShadowToast.getTextOfLatestToast())
        // An empty message is refused before any request, so nothing is stored.
        assertEquals(0, Portal.rows("comments").count { it["parent"] == parent.parentid })
        screen.findViewById<EditText>(R.id.edComment).setText("Finished it")
        val loader = ShadowDialog.getLatestDialog()
        screen.findViewById<Button>(R.id.btnComment).performClick()
        // Posting shows a new dialog; waiting until it replaces the earlier one confirms the
        // request started.
        Portal.waitFor { ShadowDialog.getLatestDialog() !== loader }
        settle()
        assertEquals(listOf(listOf("Kiran", "Finished it")), shown(screen))
        assertEquals("Finished it", Portal.rows("comments").single { it["parent"] == parent.parentid }["comments"])
        Portal.pullAndScroll(list)
        Portal.pullOffline(Portal.swipeOf(list))
    }

    @Test
    fun adminReadsAllCommentsWithoutInput() {
        Portal.loginAdmin(app)
        comment(Portal.newParent(), "Kiran", "Well done")
        val screen = open("1")
        assertEquals(View.GONE, screen.findViewById<View>(R.id.linearComment).visibility)
        // The admin sees both parents' comments, oldest first.
        assertEquals(listOf(listOf("Other", "From another parent"), listOf("Kiran", "Well done")), shown(screen))
    }
}
