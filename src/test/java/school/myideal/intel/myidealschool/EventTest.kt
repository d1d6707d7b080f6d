/*
 * Tests the parent's events calendar. event inserts a row for school 1 directly into the backend,
 * and calendar logs a parent in and opens Events from the drawer. day finds a day cell in the
 * month grid, and tap clicks it and reads the bottom sheet it opens. Days with events get a bottom
 * drawable, and a tapped day lists only its own events.
 */
package school.myideal.intel.myidealschool

import android.os.Looper
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView
import com.applandeo.materialcalendarview.CalendarView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import school.myideal.intel.myidealschool.helper.FragmentDrawerSchool
import school.myideal.intel.myidealschool.ui.ParentsHomeActivity
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class EventTest {

    @Before
    fun startBackend() {
        Portal.backend
    }

    /** Adds an event of school 1 on [day] of the current month plus [months]; returns its date as sent. */
    private fun event(title: String, day: Int, months: Int = 0): String {
        // Only the month and year of at are used, moved forward by months from the 1st of the
        // current month. The day itself comes from day.
        val at = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, months) }
        // The format is month/day/year with zero padding: the third month and day 10 give 03/10,
        // followed by the year.
        val date = "%02d/%02d/%d".format(at.get(Calendar.MONTH) + 1, day, at.get(Calendar.YEAR))
        Portal.backend.rows("events").add(mapOf("school" to "1", "eventstitle" to title, "eventsdate" to date, "description" to "About $title"))
        return date
    }

    /** Opens Events from the parent's drawer and returns the calendar once the events are on it. */
    private fun calendar(): CalendarView {
        Portal.loginParent(RuntimeEnvironment.getApplication())
        val home = Robolectric.buildActivity(ParentsHomeActivity::class.java).setup().get()
        val drawer = home.supportFragmentManager.findFragmentById(R.id.fragment_navigation_drawer_parent) as FragmentDrawerSchool
        // Row 3 of the parent drawer opens Events. Idling the main looper lets the fragment change
        // run.
        drawer.drawerList.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Waits until the calendar holds the loaded events before any marks are checked.
        return home.findViewById<CalendarView>(R.id.calendarView).also { c -> Portal.waitFor { c.events.isNotEmpty() } }
    }

    private fun day(calendar: CalendarView, n: Int): TextView {
        // Child 1 of the calendar holds the week rows, each made of text cells. single requires
        // exactly one cell showing that number.
        val weeks = calendar.getChildAt(1) as ViewGroup
        return (0 until weeks.childCount).flatMap { w -> (weeks.getChildAt(w) as ViewGroup).let { week -> (0 until week.childCount).map { week.getChildAt(it) as TextView } } }
                .single { it.text.toString() == n.toString() }
    }

    /** Taps the day and returns the rows of the bottom sheet it opened, or null when none opened. */
    private fun tap(calendar: CalendarView, n: Int): List<List<String>>? {
        val before = ShadowDialog.getLatestDialog()
        day(calendar, n).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Only a dialog newer than the one seen before counts, so a tap that opens nothing returns
        // null.
        val sheet = ShadowDialog.getLatestDialog().takeIf { it !== before } as BottomSheetDialog? ?: return null
        val list = sheet.findViewById<RecyclerView>(R.id.recyclerEvents)!!
        return (0 until list.childCount).map { Portal.texts(list.getChildAt(it)) }
    }

    @Test
    fun eventsMarkTheCalendarAndAMarkedDayListsThem() {
        val date = event("Science Fair", 10)
        val calendar = calendar()
        // Index 3 of compoundDrawables is the bottom drawable, which marks a day with an event.
        assertNotNull(day(calendar, 10).compoundDrawables[3])
        assertNull(day(calendar, 11).compoundDrawables[3])
        assertEquals(listOf(listOf("Science Fair", date, "About Science Fair")), tap(calendar, 10))
        Portal.pullOffline(Portal.swipeOf(calendar))
    }

    @Test
    fun aTappedDayListsExactlyItsOwnEvents() {
        event("Art Show", 20)
        event("Book Week", 20)
        // Same day number but in the next month, so it must not appear under day 20 of the month
        // shown.
        event("Next Month Play", 20, 1)
        val calendar = calendar()
        // A day without events opens no sheet.
        assertNull(tap(calendar, 15))
        assertEquals(listOf("Art Show", "Book Week"), tap(calendar, 20)!!.map { it[0] })
    }
}
