/*
 * Shows a parent's school events on a calendar and lists the events of a tapped day in a bottom
 * sheet dialog. A POST request carrying the parent's school and parent ids returns JSON that Gson
 * parses into eventList, and setCalendarDetails then puts a three-dot marker on every event date.
 * A day tap copies the events whose date parses to the tapped day's exact time into
 * arrayListEventData, which the adapter built in getEventsAdapter reads on every callback. Taps
 * find nothing until a response has filled eventList. A pull-to-refresh repeats the request
 * without the loader.
 */
package school.myideal.intel.myidealschool.ui

import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.applandeo.materialcalendarview.CalendarView
import com.applandeo.materialcalendarview.EventDay
import com.applandeo.materialcalendarview.listeners.OnDayClickListener
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Calendar

import okhttp3.Headers

import school.myideal.intel.myidealschool.R
import school.myideal.intel.myidealschool.adapter.CustomAdapter
import school.myideal.intel.myidealschool.connection.ApiCallBack
import school.myideal.intel.myidealschool.connection.ApiConnection
import school.myideal.intel.myidealschool.constant.Constant
import school.myideal.intel.myidealschool.constant.Utils
import school.myideal.intel.myidealschool.helper.DrawableUtils
import school.myideal.intel.myidealschool.helper.MapDeserializerDoubleAsIntFix
import school.myideal.intel.myidealschool.model.BaseData
import school.myideal.intel.myidealschool.model.EventsData

class EventFragment: Fragment(){
    var swipe_events: SwipeRefreshLayout?=null
    /**
     * Full event set from the last successful response; each response replaces it, and both the
     * calendar markers and the day filtering read it.
     */
    var eventList =ArrayList<EventsData>()
    /**
     * Events of the tapped day; the adapter's callbacks read this property on every call, so
     * replacing or clearing it changes what an open sheet reports.
     */
    var arrayListEventData=ArrayList<EventsData>()
    /**
     * Assigned only in getEventsAdapter, which runs only from showBottomSheetDialog.
     */
    lateinit var adapter: CustomAdapter
    private var mBottomSheetDialog: BottomSheetDialog? = null
    private lateinit var bottom_sheet: View
    /**
     * Controls the bottom_sheet view inside this layout, which is separate from the dialog built
     * in showBottomSheetDialog.
     */
    private var mBehavior: BottomSheetBehavior<View>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var view = inflater.inflate(R.layout.activity_events, container, false)
        initViews(view)
        return view
    }

    private fun initViews(view: View) {

        swipe_events = view.findViewById(R.id.swipe_events)
        bottom_sheet = view.findViewById(R.id.bottom_sheet)
        mBehavior = BottomSheetBehavior.from(bottom_sheet)
        var calendarView = view.findViewById<CalendarView>(R.id.calendarView)
        calendarView.setOnDayClickListener(object : OnDayClickListener {
            override fun onDayClick(eventDay: EventDay) {

                // A new list for each tap, so matches from an earlier tap do not pile up.
                arrayListEventData = ArrayList()
                var flgEventRecord = false
                if (eventList.size > 0) {
                    eventList.forEach {
                        var format =
                            SimpleDateFormat("MM/dd/yyyy")
                        // The pattern has no time part, so the parsed Date is midnight of that day
                        // in the default time zone.
                        var dateStart = format.parse(it.eventsdate)
                        var milliSecondEventDay = dateStart.time
                        // Exact millisecond equality, so an event matches only when the tapped
                        // day's calendar also sits at that same midnight.
                        if (milliSecondEventDay == eventDay.calendar.timeInMillis) {
                            flgEventRecord = true
                            arrayListEventData.add(it)
                        }
                    }
                }
                // The sheet opens only when at least one event matched.
                if (flgEventRecord == true) {
                    showBottomSheetDialog()
                }
            }

        })

        // The first load shows the request's loader; a refresh passes false because the swipe
        // spinner is already showing.
        if (Utils.isNetworkAvailable(activity!!)) {
            getEventsCallApi(true)

        } else Utils.popToast(activity!!, getString(R.string.internet_not_avail))
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_events).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (Utils.isNetworkAvailable(activity!!)) {
                    swipe_events!!.setRefreshing(true)
                    // Empties the day subset before the new list arrives.
                    arrayListEventData.clear()
                    getEventsCallApi(false)
                } else {
                    swipe_events!!.setRefreshing(false)
                    Utils.popToast(activity!!, getString(R.string.internet_not_avail))
                }
            }
        })
        // Configure the refreshing colors
        swipe_events!!.setColorSchemeResources(
            R.color.colorPrimary,
            android.R.color.holo_green_dark,
            android.R.color.holo_orange_dark,
            android.R.color.holo_blue_dark
        )
    }

    private fun getEventsCallApi(isLoaderShow: Boolean) {
        var params: HashMap<String, String> = HashMap()
        // Both ids come from the stored parent data and are sent as strings.
        params["schoolId"] = Constant.getParentData(activity!!).school.toString()
        params["parentId"] = Constant.getParentData(activity!!).parentid.toString()
        Log.d("ParentDetails", params.toString());
        ApiConnection.connectPost(
            activity!!,
            "Campus Portal",
            isLoaderShow,
            null,
            ApiCallBack.getEvents(params),
            object : ApiConnection.ConnectListener {
                override fun onResponseSuccess(resultAPI: String, headers: Headers, code: Int) {
                    // The configured builder is not used; parsing below uses a plain Gson
                    GsonBuilder().registerTypeAdapter(
                        object : TypeToken<Map<String, Any>>() {}.type,
                        MapDeserializerDoubleAsIntFix()
                    )
                    // The anonymous TypeToken keeps the generic type, so Gson builds a list of
                    // EventsData instead of raw maps.
                    var listType: Type = object : TypeToken<List<EventsData>>() {}.type
                    eventList = Gson().fromJson(resultAPI, listType)

                    // An empty response clears the calendar's markers too.
                    setCalendarDetails()
                    // Stops the swipe spinner after the markers are redrawn; on the first load
                    // this turns off a spinner that was never started.
                    swipe_events!!.setRefreshing(false)

                }

                override fun onResponseFailure(
                    responseData: BaseData,
                    headers: Headers,
                    code: Int
                ) {
                    // Every failure callback stops the spinner before anything else, so it never
                    // stays spinning after a failed request.
                    swipe_events!!.setRefreshing(false)
                    // `activity ?: return` skips the toast when the fragment is no longer
                    // attached.
                    Utils.popToast(activity ?: return, responseData.message)

                }

                override fun onFailure(headers: Headers) {
                    swipe_events!!.setRefreshing(false)
                    Utils.popToast(activity ?: return, getString(R.string.failure))
                }

                override fun onConnectionFailure() {
                    swipe_events!!.setRefreshing(false)
                    Utils.popToast(activity ?: return, getString(R.string.errorCheckNet))
                }

                // Stops the spinner and shows no message.
                override fun onException(headers: Headers, code: Int) {
                    swipe_events!!.setRefreshing(false)

                }
            })
    }

    private fun setCalendarDetails() {

        // Runs from the network callback: once the fragment's view is gone there is nothing to mark.
        var calendarView = (view ?: return).findViewById<CalendarView>(R.id.calendarView)
        val events = ArrayList<EventDay>()
        eventList.forEach {
            // A new Calendar for each event, so each EventDay gets its own instance.
            val calendar = Calendar.getInstance()
            var format = SimpleDateFormat(
                "MM/dd/yyyy"
            )
            var dateStart = format.parse(it.eventsdate)

            calendar.time = dateStart
            // Every marker uses the same three-dot drawable.
            events.add(EventDay(calendar, DrawableUtils.getThreeDots(activity!!)))

        }
        // Replaces all markers, so events left out of the latest response lose their dots.
        calendarView.events = events
    }

    /**
     * Holds the three text views of one sheet_map row so binding does not look them up again.
     */
    class EventViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var txtEventTitle: TextView = itemView.findViewById(R.id.txtEventTitle)
        var txtEventDate: TextView = itemView.findViewById(R.id.txtEventDate)
        var txtEventDesc: TextView = itemView.findViewById(R.id.txtEventDesc)
    }

    /**
     * Every adapter callback reads arrayListEventData at call time and not a copy.
     */
    private fun getEventsAdapter(rv: RecyclerView) {
        adapter = CustomAdapter(object : CustomAdapter.AdapterListener {
            override fun getItemCount(): Int {
                return arrayListEventData.size
            }

            override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val view = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.sheet_map, viewGroup, false)
                return EventViewHolder(view)
            }

            override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
                // The cast holds because onCreateViewHolder only ever returns EventViewHolder and
                // there is only one view type.
                val holder = viewHolder as EventViewHolder
                val item = arrayListEventData[position]
                holder.txtEventDate.text = item.eventsdate
                holder.txtEventTitle.text = item.eventstitle
                holder.txtEventDesc.text = item.description

            }

            // Does nothing, so the list cannot be filtered.
            override fun filterData(text: String) {
            }

            override fun getItemViewType(position: Int): Int {
                return 0
            }
        })
        rv.adapter = adapter
    }
    private fun showBottomSheetDialog() {
        // Collapses the embedded sheet if it is expanded so it does not sit open under the dialog.
        if (mBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
        }
        // Inflated without a parent because setContentView on the dialog supplies the container.
        val view = layoutInflater.inflate(R.layout.sheet_basic, null)
        val linearLayoutManager = LinearLayoutManager(activity!!)
        val rvMap = view.findViewById<RecyclerView>(R.id.recyclerEvents)
        rvMap.layoutManager = linearLayoutManager
        rvMap.setHasFixedSize(true)
        getEventsAdapter(rvMap)
        // Each call builds a new dialog with a new adapter over the current day subset.
        mBottomSheetDialog = BottomSheetDialog(activity!!)
        mBottomSheetDialog!!.setContentView(view)
        mBottomSheetDialog!!.show()
        mBottomSheetDialog!!.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface?) {
                // Clears the reference once the user closes the sheet; the next tap builds a new
                // dialog.
                mBottomSheetDialog = null
            }
        })
    }

}
