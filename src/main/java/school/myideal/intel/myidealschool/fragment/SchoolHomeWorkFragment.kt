/*
 * Shows a school's homework for a chosen class and section, and lets the user pull to reload it or
 * open screens to add homework or read comments. Loading runs as a chain of POST calls through
 * ApiConnection: the class list is fetched when the views are built, picking a class fetches its
 * sections, and picking a section fetches the homework rows into a RecyclerView. The fragment
 * keeps the current choice in selectedClassId and selectedSectionId, where "0" marks the prompt
 * row of each spinner and never starts a request. Each spinner's position is read against the list
 * its adapter was last built from, so the lists and adapters must be swapped together.
 */
package school.myideal.intel.myidealschool.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner

import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

import okhttp3.Headers

import org.json.JSONArray

import school.myideal.intel.myidealschool.R
import school.myideal.intel.myidealschool.adapter.CustomAdapter
import school.myideal.intel.myidealschool.adapter.CustomSpinnerAdapter
import school.myideal.intel.myidealschool.connection.ApiCallBack
import school.myideal.intel.myidealschool.connection.ApiConnection
import school.myideal.intel.myidealschool.constant.Constant
import school.myideal.intel.myidealschool.constant.Utils
import school.myideal.intel.myidealschool.helper.MapDeserializerDoubleAsIntFix
import school.myideal.intel.myidealschool.model.BaseData
import school.myideal.intel.myidealschool.model.HomeWorkData
import school.myideal.intel.myidealschool.model.SchoolAdminData
import school.myideal.intel.myidealschool.model.SpinnnerItemModel
import school.myideal.intel.myidealschool.ui.AddHomeworkActivity
import school.myideal.intel.myidealschool.ui.CommentActivity
import school.myideal.intel.myidealschool.viewHolder.HomeWorkViewHolder

/**
 * Listens for the add button and for pull-to-refresh; the spinner listeners are attached
 * separately in setOnClickListener.
 */
class SchoolHomeWorkFragment : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    lateinit var spinnerClassHomeWork: Spinner
    var classAdapter: CustomSpinnerAdapter? = null
    lateinit var spinnerSectionHomeWork: Spinner
    var sectionAdapterHomeWork: CustomSpinnerAdapter? = null
    lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    lateinit var homeWorkRecyclerSchool: RecyclerView
    lateinit var febMenu: FloatingActionMenu
    lateinit var fabAddHomeWork: FloatingActionButton
    lateinit var adapter: CustomAdapter
    /**
     * Rows last parsed from the homework call; the adapter reads this same list object until the
     * next response replaces it.
     */
    var homeworkList = ArrayList<HomeWorkData>()
    /**
     * Holds the id of the chosen class as text, and "0" while the prompt row is chosen; it is
     * parsed to Int before any request, so only ids above zero load anything.
     */
    var selectedClassId = "0"
    var selectedSectionId = "0"

    var spinnerListClass = ArrayList<SpinnnerItemModel>()
    /**
     * Scratch holder for the prompt row, reused by both the class and the section list builders.
     */
    lateinit var spinnerModel: SpinnnerItemModel
    var spinnerListSection = ArrayList<SpinnnerItemModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_school_homework, container, false)
        // Views are bound and the class request is started before the spinner listeners exist; the
        // class adapter arrives later in a callback, and its first selection is the "0" prompt,
        // which loads nothing.
        initViews(view)
        setOnClickListener()
        return view
    }

    private fun initViews(view: View) {
        spinnerClassHomeWork = view.findViewById(R.id.spinnerClassHomeWork)
        spinnerSectionHomeWork = view.findViewById(R.id.spinnerSectionHomeWork)
        mSwipeRefreshLayout = view.findViewById(R.id.mSwipeRefreshLayout)
        homeWorkRecyclerSchool = view.findViewById(R.id.homeWorkRecyclerSchool)
        febMenu = view.findViewById(R.id.febMenu)
        fabAddHomeWork = view.findViewById(R.id.fabAddHomeWork)

        // Without a network the class list is never requested, so the class spinner stays without
        // an adapter and nothing further can be chosen.
        if (!Utils.isNetworkAvailable(activity!!.applicationContext))
            Utils.popToast(activity!!.applicationContext, getString(R.string.internet_not_avail))
        else
            getClassListCallApi()

        fabAddHomeWork.setOnClickListener(this)
        //set layout manager
        val layoutManager = LinearLayoutManager(activity!!.applicationContext)
        homeWorkRecyclerSchool.layoutManager = layoutManager
        // Tells the RecyclerView that changes to its contents do not change its own size.
        homeWorkRecyclerSchool.setHasFixedSize(true)
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_green_dark, android.R.color.holo_orange_dark, android.R.color.holo_blue_dark)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.fabAddHomeWork -> {
                // The floating menu is closed with animation before AddHomeworkActivity is
                // launched, so it is not left open on return.
                febMenu.close(true)
                startActivity(Intent(activity!!, AddHomeworkActivity::class.java))
            }
        }
    }

    private fun setOnClickListener() {
        spinnerClassHomeWork.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The position maps into spinnerListClass, whose index 0 is the prompt; choosing
                // it keeps the id "0" and skips the section call, while a real class such as id
                // "5" reloads the sections for it.
                selectedClassId = spinnerListClass[position].id
                if (selectedClassId.toInt() > 0)
                    getSectionListCallApi()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

        spinnerSectionHomeWork.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // A real section triggers the homework call with the loader shown; the prompt row
                // with id "0" leaves the current list on screen.
                selectedSectionId = spinnerListSection[position].id
                if (selectedSectionId.toInt() > 0)
                    getHomeWorkDetailCallApi(true)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }
    }

    /*
  * on Refresh request
  * */
    override fun onRefresh() {
        if (!Utils.isNetworkAvailable(activity!!.applicationContext)) {
            mSwipeRefreshLayout.isRefreshing = false
            Utils.popToast(activity!!.applicationContext, getString(R.string.internet_not_avail))
        } else {
            // A refresh reloads only when both class and section are real. Otherwise nothing is
            // requested and the pull's spinner stops.
            if (selectedClassId.toInt() > 0 && selectedSectionId.toInt() > 0) {
                mSwipeRefreshLayout.isRefreshing = true
                // The shown adapter reads this list, so it is told the rows are gone.
                homeworkList.clear()
                if (::adapter.isInitialized) adapter.notifyDataSetChanged()
                getHomeWorkDetailCallApi(false)
            } else mSwipeRefreshLayout.isRefreshing = false
        }
    }


    /*API CALL*/
    // get class List
    private fun getClassListCallApi() {
        // The class list is rebuilt from scratch with the prompt at index 0, so the server's
        // classes start at spinner position 1.
        spinnerListClass = ArrayList()
        spinnerModel = SpinnnerItemModel()
        spinnerModel.id = "0"
        spinnerModel.name = "----- Select Class -----"
        spinnerListClass.add(spinnerModel)

        val params = HashMap<String, String>()
        // The school id is read from the saved admin data and is the only parameter of the class
        // request.
        val schoolAdminData: SchoolAdminData = Constant.getSchoolAdminData(activity!!.applicationContext)
        params["schoolId"] = schoolAdminData.id.toString()
        // The loader flag is false for this call, unlike the homework call, which passes its
        // isLoader argument here.
        ApiConnection.connectPost(activity!!.applicationContext, "My Ideal School", false, null, ApiCallBack.getClass(params),
                object : ApiConnection.ConnectListener {

                    override fun onResponseSuccess(response: String, headers: Headers, code: Int) {
                        // Each element is read for its "classid" and "classname" strings and
                        // appended after the prompt row, keeping server order.
                        val jsonArray = JSONArray(response)
                        for (i in 0 until jsonArray.length()) {
                            val model = SpinnnerItemModel()
                            model.id = jsonArray.getJSONObject(i).getString("classid")
                            model.name = jsonArray.getJSONObject(i).getString("classname")
                            spinnerListClass.add(model)
                        }
                        // The list always holds at least the prompt row here, so a successful
                        // response always installs a new class adapter.
                        if (spinnerListClass.size > 0) {
                            classAdapter = CustomSpinnerAdapter(activity!!.applicationContext, spinnerListClass)
                            spinnerClassHomeWork.adapter = classAdapter
                        }
                    }

                    // A server-side failure shows the returned message and leaves the class
                    // spinner as it was.
                    override fun onResponseFailure(res: BaseData, headers: Headers, code: Int) {
                        Utils.popToast(activity!!.applicationContext, res.message)
                    }

                    override fun onFailure(headers: Headers) {
                        // If the fragment is no longer attached, the elvis return ends the
                        // callback without showing anything.
                        Utils.popToast((activity ?: return).applicationContext, getString(R.string.failure))
                    }

                    override fun onConnectionFailure() {
                        Utils.popToast((activity ?: return).applicationContext, getString(R.string.errorCheckNet))
                    }

                    // Exceptions reported by ApiConnection are ignored for the class list.
                    override fun onException(headers: Headers, code: Int) {

                    }
                })
    }

    // get section List
    private fun getSectionListCallApi() {
        // Each class change starts a fresh section list with its own "0" prompt row, shown at once,
        // so sections from the previous class are dropped while the new ones load.
        spinnerListSection = ArrayList()
        spinnerModel = SpinnnerItemModel()
        spinnerModel.id = "0"
        spinnerModel.name = "----- Select Section -----"
        spinnerListSection.add(spinnerModel)
        sectionAdapterHomeWork = CustomSpinnerAdapter(activity!!.applicationContext, spinnerListSection)
        spinnerSectionHomeWork.adapter = sectionAdapterHomeWork

        val params = HashMap<String, String>()
        // Sections are requested only for the class that triggered this call; the school id is not
        // sent.
        params["classId"] = selectedClassId
        ApiConnection.connectPost(activity!!.applicationContext, "My Ideal School", false, null, ApiCallBack.getSection(params),
                object : ApiConnection.ConnectListener {

                    override fun onResponseSuccess(response: String, headers: Headers, code: Int) {
                        val jsonArray = JSONArray(response)
                        for (i in 0 until jsonArray.length()) {
                            val model = SpinnnerItemModel()
                            // Sections are read from "sectionid" and "sectionname" and appended
                            // after the prompt row.
                            model.id = jsonArray.getJSONObject(i).getString("sectionid")
                            model.name = jsonArray.getJSONObject(i).getString("sectionname")
                            spinnerListSection.add(model)
                        }
                        if (spinnerListSection.size > 0) {
                            sectionAdapterHomeWork = CustomSpinnerAdapter(activity!!.applicationContext, spinnerListSection)
                            spinnerSectionHomeWork.adapter = sectionAdapterHomeWork
                        }
                    }

                    override fun onResponseFailure(res: BaseData, headers: Headers, code: Int) {
                        Utils.popToast(activity!!.applicationContext, res.message)
                        // On a server-side failure the section spinner is rebuilt from the list as
                        // it stands, which holds only the prompt row for this class.
                        sectionAdapterHomeWork = CustomSpinnerAdapter(activity!!.applicationContext, spinnerListSection)
                        spinnerSectionHomeWork.adapter = sectionAdapterHomeWork
                    }

                    override fun onFailure(headers: Headers) {
                        Utils.popToast((activity ?: return).applicationContext, getString(R.string.failure))
                    }

                    override fun onConnectionFailure() {
                        Utils.popToast((activity ?: return).applicationContext, getString(R.string.errorCheckNet))
                    }

                    override fun onException(headers: Headers, code: Int) {

                    }
                })
    }

    /**
     * isLoader is true when a section is picked and false on pull-to-refresh, where the swipe
     * indicator already shows progress.
     */
    private fun getHomeWorkDetailCallApi(isLoader: Boolean) {

        val params = HashMap<String, String>()
        params["classId"] = selectedClassId
        params["sectionId"] = selectedSectionId
        val schoolAdminData: SchoolAdminData = Constant.getSchoolAdminData(activity!!.applicationContext)
        params["schoolId"] = schoolAdminData.id.toString()
        // All three ids are sent; this call hands ApiConnection the activity itself, while the
        // class and section calls pass the application context.
        ApiConnection.connectPost(activity!!, "My Ideal School", isLoader, null, ApiCallBack.getSchoolHomeWorkDetails(params),
                object : ApiConnection.ConnectListener {

                    override fun onResponseSuccess(response: String, headers: Headers, code: Int) {
                        GsonBuilder().registerTypeAdapter(object : TypeToken<Map<String, Any>>() {

                        }.type, MapDeserializerDoubleAsIntFix())
                        // The anonymous TypeToken subclass keeps the generic List<HomeWorkData>
                        // type at runtime so Gson can build typed rows.
                        val listType = object : TypeToken<List<HomeWorkData>>() {

                        }.type
                        // homeworkList is replaced by the parsed response, and the adapter is
                        // rebuilt for every answer, an empty one too.
                        homeworkList = Gson().fromJson(response, listType)
                        setStudentDetailAdapter(homeworkList)
                        // The swipe indicator is stopped only after the new adapter is in place.
                        mSwipeRefreshLayout.isRefreshing = false
                    }

                    // A server-side failure only stops the swipe indicator; no message is shown
                    // and the list that was cleared by a refresh stays empty.
                    override fun onResponseFailure(res: BaseData, headers: Headers, code: Int) {
                        mSwipeRefreshLayout.isRefreshing = false
                    }

                    override fun onFailure(headers: Headers) {
                        mSwipeRefreshLayout.isRefreshing = false
                        // The toast gets the activity as its context, and nothing is shown if the
                        // fragment has been detached.
                        Utils.popToast(activity ?: return, getString(R.string.failure))
                    }

                    override fun onConnectionFailure() {
                        mSwipeRefreshLayout.isRefreshing = false
                        Utils.popToast(activity ?: return, getString(R.string.errorCheckNet))
                    }

                    override fun onException(headers: Headers, code: Int) {
                        // Exceptions stop the swipe indicator but are otherwise ignored.
                        mSwipeRefreshLayout.isRefreshing = false

                    }
                })
    }

    // set the homework list adapter
    private fun setStudentDetailAdapter(homeWorkList: ArrayList<HomeWorkData>) {
        // The adapter's callbacks close over the list passed in, which is the field's current
        // object, so clearing homeworkList in onRefresh empties the rows this adapter shows.
        adapter = CustomAdapter(object : CustomAdapter.AdapterListener{
            // Every row uses the same layout, so a single view type is reported.
            override fun getItemViewType(position: Int): Int {
                return 0
            }

            override fun getItemCount(): Int {
                return homeWorkList.size
            }

            override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.home_work_item, viewGroup, false)
                return HomeWorkViewHolder(view)
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val localHolder = holder as HomeWorkViewHolder
                val mData = homeWorkList[position]
                // Each row's user name shows the school name from the saved admin data, not a
                // value from the homework row.
                localHolder.txtUserName.text = Constant.getSchoolAdminData(activity!!.applicationContext).schoolname
                localHolder.txtHomeWorkTitle.text = mData.homeworktitle
                // Counts may arrive with a decimal part, so a count of "3.0" is shown as "3".
                localHolder.txtTotalComent.text = mData.totalcomment.replace(".0", "")
                localHolder.txtTotalLike.text = mData.totallike.replace(".0", "")
                // Visibility is set in both branches because rows are recycled, so a row without a
                // comment must hide views that an earlier item made visible.
                if (mData.comentDetails != null) {
                    localHolder.txtCommentUserName.visibility = View.VISIBLE
                    localHolder.txtComment.visibility = View.VISIBLE
                    localHolder.txtCommentUserName.text = mData.comentDetails!!.studentname
                    localHolder.txtComment.text = mData.comentDetails!!.comments
                } else {
                    localHolder.txtCommentUserName.visibility = View.GONE
                    localHolder.txtComment.visibility = View.GONE
                }

                // The date is formatted only when present, else cleared so a recycled row does not
                // keep another item's date. parseDateFormat returns null if the text does not match
                // dd/MM/yyyy.
                if (mData.homeworkdate != null && mData.homeworkdate.isNotEmpty()) {
                    // The pattern goes from dd/MM/yyyy to MMM dd , yyyy, so the month turns into
                    // its short name in the default locale, and a null result from a mismatched
                    // text leaves the field blank.
                    localHolder.txtHomeWorkDate.text = (parseDateFormat(mData.homeworkdate))
                } else localHolder.txtHomeWorkDate.text = ""

                // The like icon is always set to its active drawable, whatever the row's like
                // count.
                localHolder.likesImageView.setImageDrawable(resources.getDrawable(R.drawable.ic_like_active))

                // A new click listener is set on each bind so it captures this position's mData;
                // it opens CommentActivity with "comment" set to "1" and the row's homework id.
                localHolder.commentList.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val intent = Intent(activity!!, CommentActivity::class.java)
                        intent.putExtra("comment", "1")
                        intent.putExtra("homeworkId", mData.homeworkid)
                        startActivity(intent)
                    }
                })
            }

            // Filtering is a no-op for this list.
            override fun filterData(text: String) {

            }
        })
        homeWorkRecyclerSchool.adapter = adapter
    }

    /**
     * New SimpleDateFormat objects are built on each call in the default locale; they parse
     * leniently by default, so a day beyond the month's length rolls over into the next month.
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
            // A ParseException is only logged, and str stays null.
            e.printStackTrace()
        }

        return str
    }
}
