/*
 * Shows a parent's notices in a pull-to-refresh list that sits in one tab of a pager. A fetch
 * starts when the page is visible, from onCreateView or from setUserVisibleHint after resume, or
 * on a pull. getNoticeCallApi posts the parent and school ids and parses the returned JSON array
 * into noticeList. It then hands that list to a freshly built CustomAdapter. Every response
 * callback stops the refresh spinner, and errors or empty results show a toast instead of rows.
 */
package school.myideal.intel.myidealschool.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import java.text.ParseException
import java.text.SimpleDateFormat

import okhttp3.Headers

import school.myideal.intel.myidealschool.R
import school.myideal.intel.myidealschool.adapter.CustomAdapter
import school.myideal.intel.myidealschool.connection.ApiCallBack
import school.myideal.intel.myidealschool.connection.ApiConnection
import school.myideal.intel.myidealschool.constant.Constant
import school.myideal.intel.myidealschool.constant.Utils
import school.myideal.intel.myidealschool.helper.MapDeserializerDoubleAsIntFix
import school.myideal.intel.myidealschool.model.BaseData
import school.myideal.intel.myidealschool.model.NoticeData
import school.myideal.intel.myidealschool.viewHolder.AnnuncementViewHolder
import org.json.JSONArray

class NoticeFragment : Fragment(),SwipeRefreshLayout.OnRefreshListener{

    /**
     * swipeLayout and noticeRecycler are set in initViews. adapter is set only after the first
     * non-empty response, which is why onRefresh checks isInitialized before notifying it.
     */
    lateinit var swipeLayout: SwipeRefreshLayout
    lateinit var noticeRecycler: RecyclerView
    lateinit var adapter: CustomAdapter

    /**
     * The list is replaced as a whole by each parsed response. The adapter built from it therefore
     * holds the same list object that onRefresh later clears.
     */
    var noticeList:ArrayList<NoticeData> = ArrayList()

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The isResumed check skips hints that arrive before the view exists. onCreateView loads
        // the page that is already visible at that point.
        if (isVisibleToUser && isResumed) {
            loadData()
        }
    }

    private fun loadData(){
        // When offline, it only shows a toast and never touches the spinner or the list.
        if (!Utils.isNetworkAvailable(activity!!.applicationContext)){
            Utils.popToast(activity!!.applicationContext, getString(R.string.internet_not_avail))
        }else{
            // true is passed straight on as the loader argument of ApiConnection.connectPost;
            // onRefresh passes false while its own swipe spinner is running.
            getNoticeCallApi(true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // This covers a page whose visible hint was already true before its view was created,
        // because setUserVisibleHint skipped loading while the fragment was not resumed.
        if (userVisibleHint) {
            loadData()
        }
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_notice, container, false)
        initViews(view)
        return view
    }

    private fun initViews(view : View){
        swipeLayout = view.findViewById(R.id.swipeLayout)
        noticeRecycler = view.findViewById(R.id.noticeRecycler)

        val mLayoutManager = LinearLayoutManager(activity!!.applicationContext)
        noticeRecycler.layoutManager = mLayoutManager
        noticeRecycler.setHasFixedSize(true)
        swipeLayout.setOnRefreshListener(this)
        swipeLayout.setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_green_dark,android.R.color.holo_orange_dark,android.R.color.holo_blue_dark)
    }

    /**
     * Pull-to-refresh. The list is cleared only when the network is available, so offline the old
     * rows stay and the pull's spinner stops.
     */
    override fun onRefresh() {
        if (!Utils.isNetworkAvailable(activity!!.applicationContext)){
            swipeLayout.isRefreshing = false
            Utils.popToast(activity!!.applicationContext, getString(R.string.internet_not_avail))
        }else{
            swipeLayout.isRefreshing = true
            // The shown adapter reads this list, so it is told the rows are gone.
            noticeList.clear()
            // If no response has built an adapter yet, there is nothing to notify, and the list is
            // already empty.
            if (::adapter.isInitialized) adapter.notifyDataSetChanged()
            getNoticeCallApi(false)
        }
    }

    private fun getNoticeCallApi(loader: Boolean){
        val params = HashMap<String, String>()
        // Both ids are read from the same stored parent data, which is fetched once per key.
        params["parent"] = Constant.getParentData(activity!!.applicationContext).parentid
        params["school"] = Constant.getParentData(activity!!.applicationContext).school

        ApiConnection.connectPost(activity!!, "Sunrise Learning", loader, null, ApiCallBack.getNotice(params), object : ApiConnection.ConnectListener{
            override fun onResponseSuccess(response: String, headers: Headers, code: Int) {
                // The JSONArray constructor throws if the body is not a JSON array. A zero length
                // goes straight to the no-data toast without running Gson.
                val length = JSONArray(response).length()
                if (length > 0){

                    val type = object : TypeToken<Map<String, Any>>() {}.type
                    GsonBuilder().registerTypeAdapter(type, MapDeserializerDoubleAsIntFix())

                    // The anonymous TypeToken subclass keeps the generic element type, so Gson
                    // builds NoticeData objects rather than maps.
                    val listType = object : TypeToken<List<NoticeData>>() {

                    }.type

                    // This is a plain Gson instance; it parses the same response string that was
                    // already measured above.
                    noticeList = Gson().fromJson(response, listType)

                    if (noticeList.size > 0){
                        // A new adapter is built on every successful fetch and replaces the one on
                        // the RecyclerView, so rows are never appended to old ones.
                        setDetaislAdapter(noticeList)

                        swipeLayout.isRefreshing = false
                    }else{
                        swipeLayout.isRefreshing = false
                        Utils.popToast(activity!!.applicationContext,getString(R.string._no_Data_found))
                    }

                }else{
                    swipeLayout.isRefreshing = false
                    Utils.popToast(activity!!.applicationContext,getString(R.string._no_Data_found))
                }
            }

            override fun onResponseFailure(responseData: BaseData, headers: Headers, code: Int) {
                swipeLayout.isRefreshing = false
                Utils.popToast(activity!!.applicationContext, responseData.message)
            }

            override fun onFailure(headers: Headers) {
                swipeLayout.isRefreshing = false
                Utils.popToast(activity ?: return,getString(R.string.failure))
            }

            override fun onConnectionFailure() {
                swipeLayout.isRefreshing = false
                Utils.popToast(activity ?: return,getString(R.string.errorCheckNet))
            }

            override fun onException(headers: Headers, code: Int) {
                swipeLayout.isRefreshing = false
            }
        })
    }

    /**
     * noteList is captured by the listener, and both getItemCount and onBindViewHolder read it.
     * Clearing that list and then notifying the adapter empties the shown rows.
     */
    private fun setDetaislAdapter(noteList : ArrayList<NoticeData>){
        adapter = CustomAdapter(object : CustomAdapter.AdapterListener{
            override fun getItemCount(): Int {
                return noteList.size
            }

            override fun filterData(text: String) {

            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

                val listItem = LayoutInflater.from(parent.context).inflate(R.layout.announcement_item, parent, false)
                return AnnuncementViewHolder(listItem)
            }

            override fun getItemViewType(position: Int): Int {
                // Every row uses view type 0, so onCreateViewHolder always inflates
                // announcement_item.
                return 0
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val vH = holder as AnnuncementViewHolder
                val data = noteList[position]
                vH.txtTitle.text = data.description
                vH.txtDescription.text = "Class : ${data.classname}" +
                        "\nStudent : ${data.studentname}"
                // The date text is null, and shows as empty, when noticedate does not match
                // dd/MM/yyyy.
                vH.txtDate.text = parseDateFormat(data.noticedate)
            }

        })
        noticeRecycler.adapter = adapter
    }

    /**
     * It parses the input as day/month/four-digit year and reformats it as the month abbreviation
     * in the default locale, then a two-digit day, " , " and the year. A ParseException is printed
     * and the method returns null.
     */
    fun parseDateFormat(time:String):String?{
        val inputPattern = "dd/MM/yyyy"
        val outputPattern = "MMM dd , yyyy"
        val inputFormat = SimpleDateFormat(inputPattern)
        val outputFormat = SimpleDateFormat(outputPattern)
        var date: String? = null
        try {
            date = outputFormat.format(inputFormat.parse(time))
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return date
    }
}
