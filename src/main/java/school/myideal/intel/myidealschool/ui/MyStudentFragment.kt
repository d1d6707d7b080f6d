/*
 * Lists the students for the parent id returned by Constant.getParentData and opens a detail
 * screen when one is tapped. onCreateView inflates the layout, and initViews wires the
 * RecyclerView and pull-to-refresh, then starts the first load if the network is up.
 * getStudentDetailsCallApi posts the parent id through ApiConnection. On success the JSON array
 * replaces studentList and setStudentDetailAdapter builds a fresh CustomAdapter over it. Every
 * callback stops the refresh spinner held in swipe_container, which the refresh handler shares
 * with them.
 */
package school.myideal.intel.myidealschool.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.util.ArrayList
import java.util.HashMap
import okhttp3.Headers
import school.myideal.intel.myidealschool.R
import school.myideal.intel.myidealschool.adapter.CustomAdapter
import school.myideal.intel.myidealschool.connection.ApiCallBack
import school.myideal.intel.myidealschool.connection.ApiConnection
import school.myideal.intel.myidealschool.constant.Constant
import school.myideal.intel.myidealschool.constant.Utils
import school.myideal.intel.myidealschool.helper.MapDeserializerDoubleAsIntFix
import school.myideal.intel.myidealschool.model.BaseData
import school.myideal.intel.myidealschool.model.StudentData
import school.myideal.intel.myidealschool.viewHolder.StudentParentViewHolder
import android.content.Intent
import android.support.v4.widget.CircularProgressDrawable

class MyStudentFragment : Fragment() {

    lateinit var adapter: CustomAdapter
    private var mToolbar: Toolbar? = null
    lateinit var studentParentsRecycler: RecyclerView
    var swipe_container: SwipeRefreshLayout? = null
    /**
     * Replaced by a newly parsed list on every successful response, and that same object is handed
     * to the adapter, so clearing it in the refresh handler empties the visible rows.
     */
    var studentList: java.util.ArrayList<StudentData> = java.util.ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_parents_mystudent, container, false)
        initViews(view)
        return view
    }

    private fun initViews(view: View) {
        swipe_container = view.findViewById(R.id.swipe_container)
        studentParentsRecycler = view.findViewById(R.id.studentParentsRecycler)
        val manager = LinearLayoutManager(activity!!)
        studentParentsRecycler.layoutManager = manager
        studentParentsRecycler.setHasFixedSize(true)
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_container).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (!Utils.isNetworkAvailable(activity!!)) {
                    // SwipeRefreshLayout starts its spinner on the pull gesture itself, so it must
                    // be stopped here when no request will be made.
                    swipe_container!!.isRefreshing = false
                    Utils.popToast(activity!!, this@MyStudentFragment.getString(R.string.internet_not_avail))
                } else {
                    // Refresh passes false as the loader flag, while the first load from initViews
                    // passes true. The shown adapter reads this list, so it is told the rows are gone.
                    swipe_container!!.isRefreshing = true
                    studentList.clear()
                    if (::adapter.isInitialized) adapter.notifyDataSetChanged()
                    getStudentDetailsCallApi(false)
                }
            }

        })
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_container).setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark)
        // Without network the first load is skipped and only a toast is shown, so the list stays
        // empty until a later pull-to-refresh succeeds.
        if (!Utils.isNetworkAvailable(activity!!)) {
            Utils.popToast(activity!!, getString(R.string.internet_not_avail))
        } else {
            getStudentDetailsCallApi(true)
        }
    }

    /**
     * loaderFlag goes straight to ApiConnection.connectPost. The parent id is read from
     * Constant.getParentData again on every call.
     */
    private fun getStudentDetailsCallApi(loaderFlag: Boolean) {
        val map = HashMap<String, String>()
        val parentData = Constant.getParentData(activity!!)
        map["parentId"] = parentData.parentid
        ApiConnection.connectPost(activity!!,
                "My Ideal School",
                loaderFlag,
                null,
                ApiCallBack.getStudenDetaislParents(map),
                object : ApiConnection.ConnectListener {

                    override fun onResponseSuccess(response: String, headers: Headers, statusCode: Int) {
                        // The custom deserializer is registered only for the Map<String, Any>
                        // type, so it affects only values of that type inside the parsed data.
                        val gson = GsonBuilder().registerTypeAdapter(object : TypeToken<Map<String, Any>>() {

                        }.type, MapDeserializerDoubleAsIntFix())
                        val type = object : TypeToken<List<StudentData>>() {

                        }.type
                        studentList = gson.create().fromJson(response, type)
                        // An empty array leaves the previous adapter attached. After a refresh
                        // that adapter's list was already cleared, so no rows show. On a first
                        // load with no students, no adapter is attached at all.
                        if (studentList.size > 0) {
                            setStudentDetailAdapter(studentList)
                        }
                        swipe_container!!.isRefreshing = false
                    }

                    override fun onResponseFailure(responseData: BaseData, headers: Headers, statusCode: Int) {
                        swipe_container!!.isRefreshing = false
                        // If the fragment is detached, activity is null and the toast is skipped,
                        // but the spinner has already been stopped above.
                        Utils.popToast(activity ?: return, responseData.message)
                    }

                    override fun onFailure(headers: Headers) {
                        swipe_container!!.isRefreshing = false
                        Utils.popToast(activity ?: return, getString(R.string.failure))
                    }

                    override fun onConnectionFailure() {
                        swipe_container!!.isRefreshing = false
                        Utils.popToast(activity ?: return, getString(R.string.errorCheckNet))
                    }

                    override fun onException(headers: Headers, statusCode: Int) {
                        // Unlike the other failure paths, no toast is shown here.
                        swipe_container!!.isRefreshing = false
                    }
                })
    }

    /**
     * Each call builds a new adapter. The listener reads the parameter list, not the field, so it
     * keeps the list it was created with.
     */
    private fun setStudentDetailAdapter(studentList: ArrayList<StudentData>) {
        adapter = CustomAdapter(object : CustomAdapter.AdapterListener {
            override fun getItemCount(): Int {
                return studentList.size
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.parent_student_row, parent, false)
                return StudentParentViewHolder(v)
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val studentParentViewHolder = holder as StudentParentViewHolder
                val data = studentList[position]
                studentParentViewHolder.txtStudentName.text = data.studentname
                studentParentViewHolder.txtClassDetails.text = "Class : " + data.classname
                studentParentViewHolder.txtStudentRoll.text = data.roleno

                // A new spinning drawable is made for each bind and shown as the placeholder until
                // the photo loads.
                val circularProgressDrawable = CircularProgressDrawable(activity!!)
                circularProgressDrawable.strokeWidth = 5f
                circularProgressDrawable.centerRadius = 30f
                circularProgressDrawable.start()

                // With DiskCacheStrategy.NONE, Glide stores nothing on disk, so photos are not
                // read back from a disk cache on later binds.
                Glide.with(activity!!)
                        .load(Constant.SchoolAdminImageURL + "student/" + data.photo)
                        .centerCrop()
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(circularProgressDrawable)
                        .into(studentParentViewHolder.imgStudentProfile)

                studentParentViewHolder.linerItem.setOnClickListener {
                    val intent = Intent(activity!!, StudentDetailsActivity::class.java)
                    // The whole student is passed as a JSON string under the key "studentData",
                    // and the receiving activity must parse it back into the same StudentData
                    // fields.
                    intent.putExtra("studentData", Gson().toJson(data))
                    startActivity(intent)
                }
            }

            // Left empty, so a filter request leaves the list unchanged.
            override fun filterData(text: String) {

            }

            // Every row uses the same view type, which is why onBindViewHolder can cast each
            // holder to StudentParentViewHolder.
            override fun getItemViewType(position: Int): Int {
                return 0
            }

        })
        studentParentsRecycler.adapter = adapter
    }
}
