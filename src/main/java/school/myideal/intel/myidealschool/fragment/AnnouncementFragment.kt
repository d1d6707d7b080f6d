/*
 * Fetches announcements for the stored parent and school through a POST request, parses the
 * returned JSON array into AnnouncementData with Gson, and lists them in a RecyclerView with
 * pull-to-refresh. A load starts from setUserVisibleHint once the page is both visible and
 * resumed, or from onCreateView when the page is already visible as it is created. onRefresh
 * empties the current rows and reloads. Each successful, non-empty response replaces
 * announcementList and builds a fresh CustomAdapter over it. Each callback of the request stops
 * the refresh spinner.
 */
package school.myideal.intel.myidealschool.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import okhttp3.Headers
import org.json.JSONArray
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import school.myideal.intel.myidealschool.R
import school.myideal.intel.myidealschool.adapter.CustomAdapter
import school.myideal.intel.myidealschool.connection.ApiCallBack
import school.myideal.intel.myidealschool.connection.ApiConnection
import school.myideal.intel.myidealschool.constant.Constant
import school.myideal.intel.myidealschool.constant.Utils
import school.myideal.intel.myidealschool.helper.MapDeserializerDoubleAsIntFix
import school.myideal.intel.myidealschool.model.AnnouncementData
import school.myideal.intel.myidealschool.model.BaseData
import school.myideal.intel.myidealschool.model.ParentData
import school.myideal.intel.myidealschool.viewHolder.AnnuncementViewHolder

class AnnouncementFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    lateinit var swipeLayout: SwipeRefreshLayout
    lateinit var adapter: CustomAdapter
    lateinit var announcementRecycler: RecyclerView
    var announcementList = ArrayList<AnnouncementData>()
    /**
     * Runs when the host changes this page's visibility; the isResumed check leaves the first load
     * of a page that is not yet resumed to onCreateView.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && isResumed) {
            loadData()
        }
    }

    private fun loadData() {

        // activity!! throws if the fragment is detached, so this must only run while attached.
        if (!Utils.isNetworkAvailable(activity!!.applicationContext)) {
            Utils.popToast(activity!!.applicationContext, getString(R.string.internet_not_avail))
        } else {
            // Passes true as the loader flag; onRefresh passes false because the swipe spinner
            // already shows progress.
            getAnnouncementParentCallApi(true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (userVisibleHint) {
            loadData()
        }
        val view = inflater.inflate(R.layout.fragment_announcement, container, false)

        initViews(view)

        return view
    }

    private fun initViews(view: View) {
        view.let {
            //  init views
            swipeLayout = it.findViewById(R.id.swipeLayout)
            announcementRecycler = it.findViewById(R.id.announcementRecycler)

            // update views

            val layoutMager = LinearLayoutManager(activity!!.applicationContext)
            announcementRecycler.layoutManager = layoutMager
            // The RecyclerView's own size does not depend on how many announcements it holds.
            announcementRecycler.setHasFixedSize(true)


            // init listener
            swipeLayout.setOnRefreshListener(this)




            // update view data
            swipeLayout.setColorSchemeResources(
                R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark
            )
        }
    }

    override fun onClick(v: View) {
        when (v.id) {


        }

    }

    override fun onRefresh() {
        // When offline, the spinner started by the swipe gesture is stopped and the rows already
        // shown are kept.
        if (!Utils.isNetworkAvailable(activity!!.applicationContext)) {
            swipeLayout.isRefreshing = false
            Utils.popToast(
                activity!!.applicationContext,
                getString(R.string.internet_not_avail)
            )
        } else {
            swipeLayout.isRefreshing = true
            // The shown adapter reads this list, so it is told the rows are gone.
            announcementList.clear()
            // The adapter exists only after the first non-empty response, so a refresh before that
            // has nothing to notify.
            if (::adapter.isInitialized) adapter.notifyDataSetChanged()
            getAnnouncementParentCallApi(false)
        }
    }

    /**
     * Sends the parent id and school from the saved ParentData as the request parameters; the
     * loader flag is passed straight through to ApiConnection.connectPost.
     */
    private fun getAnnouncementParentCallApi(loader: Boolean) {

        val params = HashMap<String, String>()
        val parentData: ParentData = Constant.getParentData(activity!!.applicationContext)
        params["parent"] = parentData.parentid
        params["school"] = Constant.getParentData(activity!!.applicationContext).school

        ApiConnection.connectPost(
            activity!!,
            "Campus Portal",
            loader,
            null,
            ApiCallBack.getAnnouncementParent(params),
            object : ApiConnection.ConnectListener {
                override fun onResponseSuccess(response: String, headers: Headers, code: Int) {
                    // JSONArray throws a JSONException if the body is not a JSON array.
                    val array = JSONArray(response)
                    if (array.length() > 0) {
                        val builder = GsonBuilder()
                        builder.registerTypeAdapter(
                            object : TypeToken<Map<String, Any>>() {

                            }.type,
                            MapDeserializerDoubleAsIntFix()
                        )
                        val itemListType = object : TypeToken<List<AnnouncementData>>() {
                        }.type
                        // Replaces the list reference rather than filling the old list; Gson
                        // builds an ArrayList for a List type.
                        announcementList =
                            Gson().fromJson(response, itemListType)
                        if (announcementList.size > 0) {
                            setDetaislAdapter(announcementList)
                            swipeLayout.isRefreshing = false
                        } else {
                            swipeLayout.isRefreshing = false
                            Utils.popToast(
                                activity!!.applicationContext,
                                getString(R.string._no_Data_found)
                            )
                        }
                    } else {
                        swipeLayout.isRefreshing = false
                        Utils.popToast(
                            activity!!.applicationContext,
                            getString(R.string._no_Data_found)
                        )
                    }


                }

                // A failure response shows the message the server sent in BaseData.
                override fun onResponseFailure(responseData: BaseData, headers: Headers, code: Int) {
                    swipeLayout.isRefreshing = false
                    Utils.popToast(activity!!.applicationContext, responseData.message)

                }

                override fun onFailure(headers: Headers) {
                    swipeLayout.isRefreshing = false
                    // If the fragment is no longer attached, the callback returns here and no
                    // toast is shown; the spinner has already been stopped.
                    Utils.popToast((activity ?: return).applicationContext, getString(R.string.failure))
                }

                override fun onConnectionFailure() {
                    swipeLayout.isRefreshing = false
                    Utils.popToast((activity ?: return).applicationContext, getString(R.string.errorCheckNet))
                }

                // An exception only stops the spinner and shows no message.
                override fun onException(headers: Headers, code: Int) {
                    swipeLayout.isRefreshing = false
                }
            })

    }

    /**
     * The listener reads the announcements parameter, which is the same object as
     * announcementList, so clearing that list in onRefresh and notifying makes getItemCount return
     * 0 until the new data arrives.
     */
    private fun setDetaislAdapter(announcements: ArrayList<AnnouncementData>) {

        adapter = CustomAdapter(object : CustomAdapter.AdapterListener {
            override fun getItemViewType(position: Int): Int {
                // Every row uses one view type, so a single holder class serves all positions.
                return 0
            }

            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): RecyclerView.ViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.announcement_item, parent, false)
                return AnnuncementViewHolder(view)
            }

            override fun getItemCount(): Int {
                return announcements.size
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val viewHolder = holder as AnnuncementViewHolder
                val announcementData = announcements[position]
                // Html.fromHtml turns the HTML markup into text, and toString drops its styling
                // spans, so the title and description appear as plain text.
                viewHolder.txtTitle.text =
                    Html.fromHtml(announcementData.title).toString()
                viewHolder.txtDescription.text =
                    Html.fromHtml(announcementData.description).toString()
                // parseDateFormat returns null for a date it cannot parse, which leaves this field
                // blank.
                viewHolder.txtDate.text = parseDateFormat(announcementData.announcementdate)
                viewHolder.txtClass.text =
                    "Class : ${announcementData.clas}"

            }

            override fun filterData(text: String) {

            }

        })
        announcementRecycler.adapter = adapter
    }

    /**
     * Converts a "dd/MM/yyyy" string to "MMM dd , yyyy" using the default locale; for example
     * "05/03/2021" becomes "Mar 05 , 2021". SimpleDateFormat parses leniently by default, so
     * "32/01/2021" rolls over to "Feb 01 , 2021".
     */
    fun parseDateFormat(time: String): String? {
        val inputPattern = "dd/MM/yyyy"
        val outputPattern = "MMM dd , yyyy"
        val inputFormat = SimpleDateFormat(inputPattern)
        val outputFormat = SimpleDateFormat(outputPattern)

        var date: Date? = null
        var str: String? = null

        try {
            date = inputFormat.parse(time)
            str = outputFormat.format(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // Returns null when parsing failed, because str is assigned only after a successful parse
        // and format.
        return str
    }


}
