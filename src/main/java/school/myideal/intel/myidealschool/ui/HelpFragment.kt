/*
 * Shows the school's help entries in a list that loads over the network and reloads on pull-down.
 * onCreateView inflates the layout, and initViews wires the swipe layout and recycler, then
 * requests the list once if a network is available. getHelpCallApi posts the parent's school id.
 * On success, the JSON body is parsed into helpList, and a non-empty result is handed to
 * setDetaislAdapter, which puts a new adapter on the recycler. Every response callback stops the
 * refresh spinner, and most also show a toast.
 */
package school.myideal.intel.myidealschool.ui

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
import school.myideal.intel.myidealschool.R
import school.myideal.intel.myidealschool.adapter.CustomAdapter
import school.myideal.intel.myidealschool.connection.ApiCallBack
import school.myideal.intel.myidealschool.connection.ApiConnection
import school.myideal.intel.myidealschool.constant.Constant
import school.myideal.intel.myidealschool.constant.Utils
import school.myideal.intel.myidealschool.helper.MapDeserializerDoubleAsIntFix
import school.myideal.intel.myidealschool.model.BaseData
import school.myideal.intel.myidealschool.model.HelpData
import school.myideal.intel.myidealschool.model.ParentData
import school.myideal.intel.myidealschool.viewHolder.AnnuncementViewHolder

class HelpFragment : Fragment() {

    var helpList: ArrayList<HelpData> = ArrayList()

    lateinit var helpRecycler: RecyclerView
    lateinit var swipeLayoutHelp: SwipeRefreshLayout
    lateinit var adapter: CustomAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_help, container, false)
        initViews(view)
        return view
    }

    private fun initViews(view: View) {
        swipeLayoutHelp = view.findViewById(R.id.swipeLayoutHelp)
        helpRecycler = view.findViewById(R.id.helpRecycler)
        // activity!! throws if the fragment is detached; initViews is reached only from
        // onCreateView, while the fragment is attached.
        val layoutManager = LinearLayoutManager(activity!!)
        helpRecycler.layoutManager = layoutManager
        // Tells RecyclerView that changes to the items do not change its own size, so it can skip
        // relayout of itself.
        helpRecycler.setHasFixedSize(true)
        swipeLayoutHelp.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // With no network the spinner is switched off at once, since the swipe gesture has
                // already started it and no callback would stop it.
                if (!Utils.isNetworkAvailable(activity!!)) {
                    swipeLayoutHelp.isRefreshing = false
                    Utils.popToast(activity!!, getString(R.string.internet_not_avail))
                } else {
                    swipeLayoutHelp.isRefreshing = true
                    // Cleared, and the shown adapter told so, before the request so rows from the
                    // last load are not kept alongside the new ones.
                    helpList.clear()
                    // The adapter exists only after a first non-empty response, so without this
                    // check a refresh before then would throw
                    // UninitializedPropertyAccessException.
                    if (::adapter.isInitialized) adapter.notifyDataSetChanged()
                    getHelpCallApi()
                }

            }
        })
        swipeLayoutHelp.setColorSchemeResources(
            R.color.colorPrimary,
            android.R.color.holo_green_dark,
            android.R.color.holo_orange_dark,
            android.R.color.holo_blue_dark
        )
        // The first load on creation does not start the spinner; only pull-to-refresh shows it.
        if (!Utils.isNetworkAvailable(activity!!)) {
            Utils.popToast(activity!!, getString(R.string.internet_not_avail))
        } else {
            getHelpCallApi()
        }
    }

    private fun getHelpCallApi() {
        val param = HashMap<String, String>()
        // The school id from the stored parent data is the only request parameter.
        val parentData: ParentData = Constant.getParentData(activity!!)
        param["schoolId"] = parentData.school
        ApiConnection.connectPost(
            activity!!,
            "My Ideal School",
            true,
            null,
            ApiCallBack.getHelp(param),
            object : ApiConnection.ConnectListener {
                override fun onResponseSuccess(response: String, headers: Headers, code: Int) {

                    val gsonBuilder = GsonBuilder()
                    gsonBuilder.registerTypeAdapter(
                        object : TypeToken<Map<String, Any>>() {

                        }.type, MapDeserializerDoubleAsIntFix()
                    )

                    val helpDataType = object : TypeToken<List<HelpData>>() {

                    }.type
                    // Replaces the field with the parsed list, and the adapter built next reads
                    // this same list object. The next pull-to-refresh clears it in place and
                    // notifies, which also empties what the current adapter shows.
                    helpList = Gson().fromJson<ArrayList<HelpData>>(response, helpDataType)

                    // An empty response builds no adapter, so any earlier adapter stays; after a
                    // refresh it points at the cleared list and shows no rows.
                    if (helpList.size > 0) {
                        setDetaislAdapter(helpList)
                    }
                    swipeLayoutHelp.isRefreshing = false

                }

                override fun onResponseFailure(responseData: BaseData, headers: Headers, code: Int) {
                    swipeLayoutHelp.isRefreshing = false
                    // If the fragment is detached, `activity ?: return` leaves the callback
                    // without a toast; the spinner was already stopped on the line before.
                    Utils.popToast(activity ?: return, responseData.message)

                }

                override fun onFailure(headers: Headers) {
                    swipeLayoutHelp.isRefreshing = false
                    Utils.popToast(activity ?: return, getString(R.string.failure))

                }

                override fun onConnectionFailure() {
                    swipeLayoutHelp.isRefreshing = false
                    Utils.popToast(activity ?: return, getString(R.string.errorCheckNet))

                }

                // Exceptions stop the spinner but show no message to the user.
                override fun onException(headers: Headers, code: Int) {
                    swipeLayoutHelp.isRefreshing = false
                }
            })


    }

    private fun setDetaislAdapter(helpList: ArrayList<HelpData>) {
        // Each call builds a new adapter and replaces the one on the recycler. Its callbacks read
        // the helpList parameter captured here, which is the same object as the field at the time
        // of the call.
        adapter = CustomAdapter(object : CustomAdapter.AdapterListener {

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.announcement_item, parent, false)
                return AnnuncementViewHolder(v)
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                // The cast holds because getItemViewType returns 0 for every position, so every
                // holder comes from onCreateViewHolder above.
                val annuncementViewHolder = holder as AnnuncementViewHolder
                val helpData = helpList[position]
                // Html.fromHtml parses the markup and toString drops the styling, leaving plain
                // text; for example "<b>Fees</b>" becomes "Fees".
                annuncementViewHolder.txtTitle.text = Html.fromHtml(helpData.title).toString()
                annuncementViewHolder.txtDescription.text = Html.fromHtml(helpData.description).toString()
                annuncementViewHolder.txtDate.text = helpData.sdate

            }

            override fun getItemCount(): Int {

                // Counts the captured list, so clearing it in place on refresh drops the shown
                // rows to zero once notified.
                return helpList.size
            }

            override fun getItemViewType(position: Int): Int {
                return 0
            }

            override fun filterData(text: String) {
                // Help items are not filtered
            }

        })
        helpRecycler.adapter = adapter
    }

}
