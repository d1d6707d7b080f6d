/*
 * Shows a parent's homework feed as a pull-to-refresh list and fetches it from the server each
 * time the page is shown or pulled. loadData checks the network and calls
 * getHomeWorkDetailCallApi, which posts the parent and school ids, parses the JSON array into
 * homeworkList and hands it to setStudentDetailAdapter, which builds a fresh CustomAdapter over
 * that list. A tap on a row's like icon goes through addLikeHomeworkCallApi, which on success
 * fetches the whole list again. Every response callback touches mSwipeRefreshLayoutParent, which
 * initViews sets, so none of them may run before onCreateView has returned.
 */
package school.myideal.intel.myidealschool.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.CircularProgressDrawable
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

import okhttp3.Headers

import org.json.JSONArray

import school.myideal.intel.myidealschool.R
import school.myideal.intel.myidealschool.adapter.CustomAdapter
import school.myideal.intel.myidealschool.connection.ApiCallBack
import school.myideal.intel.myidealschool.connection.ApiConnection
import school.myideal.intel.myidealschool.constant.Constant
import school.myideal.intel.myidealschool.constant.Utils
import school.myideal.intel.myidealschool.helper.MapDeserializerDoubleAsIntFix
import school.myideal.intel.myidealschool.model.BaseData
import school.myideal.intel.myidealschool.model.ParentHomework
import school.myideal.intel.myidealschool.viewHolder.HomeWorkViewHolder
import school.myideal.intel.myidealschool.ui.CommentActivity
import school.myideal.intel.myidealschool.ui.FullScreenImageActivity

/**
 * Implements SwipeRefreshLayout.OnRefreshListener itself, so initViews can register this fragment
 * as the pull handler.
 */
class ParentsHomeWorkFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {
    lateinit var homeWorkRecycler: RecyclerView
    lateinit var mSwipeRefreshLayoutParent: SwipeRefreshLayout
    /**
     * Replaced on each parsed response rather than filled in place. The adapter captures the same
     * list object, so clearing this list in onRefresh also empties the rows the adapter shows.
     */
    var homeworkList = ArrayList<ParentHomework>()
    /**
     * Assigned only after a response with at least one item, which is why onRefresh checks
     * isInitialized first.
     */
    lateinit var adapter: CustomAdapter

    /**
     * The page loads again each time it is marked visible while resumed. A visibility change
     * before resume does not load, and onCreateView covers that case.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isVisibleToUser && isResumed) {
            loadData()
        }
    }

    /**
     * Passes loader = true, unlike onRefresh. Without a network it only shows a toast and makes no
     * request.
     */
    private fun loadData() {
        if (!Utils.isNetworkAvailable(activity!!.applicationContext)) {
            Utils.popToast(activity!!.applicationContext, getString(R.string.internet_not_avail))
        } else {
            getHomeWorkDetailCallApi(true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Covers a page that is already visible when first created. setUserVisibleHint did not
        // load then, because isResumed was still false.
        if (userVisibleHint) {
            loadData()
        }
        val view = inflater.inflate(R.layout.fragment_parents_homework, container, false)
        initViews(view)
        return view
    }

    private fun initViews(view: View) {
        homeWorkRecycler = view.findViewById(R.id.homeWorkRecyclerParents)
        mSwipeRefreshLayoutParent = view.findViewById(R.id.mSwipeRefreshLayoutParent)

        val manager = LinearLayoutManager(activity)
        homeWorkRecycler.layoutManager = manager
        // The recycler's own size does not depend on how many rows the adapter holds.
        homeWorkRecycler.setHasFixedSize(true)
        mSwipeRefreshLayoutParent.setOnRefreshListener(this)
        mSwipeRefreshLayoutParent.setColorSchemeResources(
                R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark
        )

    }

    /**
     * Pulling to refresh passes loader = false, so only the swipe spinner shows and no loading
     * dialog. The list is cleared, and the shown adapter told so, before the new response
     * replaces it.
     */
    override fun onRefresh() {
        if (!Utils.isNetworkAvailable(activity!!.applicationContext)) {
            mSwipeRefreshLayoutParent.isRefreshing = false
            Utils.popToast(activity!!.applicationContext, getString(R.string.internet_not_avail))
        } else {
            mSwipeRefreshLayoutParent.isRefreshing = true
            homeworkList.clear()
            if (::adapter.isInitialized) adapter.notifyDataSetChanged()
            getHomeWorkDetailCallApi(false)
        }
    }

    private fun getHomeWorkDetailCallApi(loader: Boolean) {
        val map = HashMap<String, String>()
        // Both ids are read from the stored parent data on every request, so a change to that data
        // takes effect on the next fetch or refresh.
        map["parentId"] = Constant.getParentData(activity!!.applicationContext).parentid
        map["schoolId"] = Constant.getParentData(activity!!.applicationContext).school

        ApiConnection.connectPost(activity!!, "My Ideal School", loader, null, ApiCallBack.getParentHomeWorkDetails(map), object : ApiConnection.ConnectListener {
            override fun onResponseSuccess(response: String, headers: Headers, responseCode: Int) {
                // JSONArray throws if the body is not a JSON array. An empty array such as "[]"
                // gives length 0 and goes to the no-data toast.
                if (JSONArray(response).length() > 0) {
                    // The custom deserializer is registered only for values typed Map<String,
                    // Any>. Other types keep Gson's usual handling.
                    val gson = GsonBuilder()
                            .registerTypeAdapter(
                                    object : TypeToken<Map<String, Any>>() {
                                    }.type,
                                    MapDeserializerDoubleAsIntFix()
                            )
                    // The anonymous TypeToken subclass keeps the generic argument at runtime, so
                    // Gson knows to build ParentHomework elements.
                    val listType = object : TypeToken<List<ParentHomework>>() {

                    }.type
                    // Gson builds an ArrayList for a List type, which this assignment to an
                    // ArrayList field needs.
                    homeworkList = gson.create().fromJson(response, listType)

                    if (homeworkList.size > 0) {
                        // Each successful fetch builds a new adapter over the new list rather than
                        // updating the old one.
                        setStudentDetailAdapter(homeworkList)
                        mSwipeRefreshLayoutParent.isRefreshing = false
                    } else {
                        mSwipeRefreshLayoutParent.isRefreshing = false
                        Utils.popToast(activity!!.applicationContext, getString(R.string._no_Data_found))
                    }
                } else {
                    mSwipeRefreshLayoutParent.isRefreshing = false
                    Utils.popToast(activity!!.applicationContext, getString(R.string._no_Data_found))
                }
            }

            override fun onResponseFailure(responseData: BaseData, headers: Headers, responseCode: Int) {
                mSwipeRefreshLayoutParent.isRefreshing = false
                // Shows the message the server returned in its error body.
                Utils.popToast(activity!!, responseData.message)
            }

            override fun onFailure(headers: Headers) {
                mSwipeRefreshLayoutParent.isRefreshing = false
                // If the fragment is no longer attached, the toast is skipped, but the spinner has
                // already been stopped.
                Utils.popToast(activity ?: return, getString(R.string.failure))
            }

            override fun onConnectionFailure() {
                mSwipeRefreshLayoutParent.isRefreshing = false
                Utils.popToast(activity ?: return, getString(R.string.errorCheckNet))
            }

            // Only stops the spinner. No message is shown for this case.
            override fun onException(headers: Headers, code: Int) {
                mSwipeRefreshLayoutParent.isRefreshing = false
            }
        })
    }

    /**
     * The listener reads homeWorkList, the list passed in, for the count and for each row. Rows
     * therefore follow whatever that list object holds, including a clear() from onRefresh.
     */
    private fun setStudentDetailAdapter(homeWorkList: ArrayList<ParentHomework>) {
        val displaymetrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(displaymetrics)
        adapter = CustomAdapter(object : CustomAdapter.AdapterListener {
            override fun getItemCount(): Int {
                return homeWorkList.size
            }

            override fun getItemViewType(position: Int): Int {
                // There is only one view type, so every row is inflated from home_work_item.
                return 0
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.home_work_item, parent, false)
                return HomeWorkViewHolder(v)
            }

            override fun filterData(text: String) {}

            override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
                // The cast holds because onCreateViewHolder only ever returns a
                // HomeWorkViewHolder.
                val holder = viewHolder as HomeWorkViewHolder
                val homeWorkData = homeWorkList[position]

                holder.imgHomework.setOnClickListener {
                    Utils.popToast(activity!!, "Set popup here")
                }

                // Any exception thrown while binding stops the rest of this row's setup without a
                // message, so later views and listeners may keep values from a recycled row.
                try {
                    // One spinning drawable serves as the placeholder for both images in the row.
                    // The stroke width and radius are in pixels.
                    val progressDrawable = CircularProgressDrawable(activity!!)
                    progressDrawable.strokeWidth = 5f
                    progressDrawable.centerRadius = 30f
                    progressDrawable.start()
                    if (homeWorkData.hw != null) {
                        // Only islike equal to 1 shows the filled like icon. A null or any other
                        // value shows thumbsup.
                        if (homeWorkData.islike != null && homeWorkData.islike == 1) {
                            holder.likesImageView.setImageDrawable(resources.getDrawable(R.drawable.like))
                        } else {
                            holder.likesImageView.setImageDrawable(resources.getDrawable(R.drawable.thumbsup))
                        }
                        holder.txtHomeWorkTitle.text = homeWorkData.hw.homeworktitle
                        // parseDateFormat returns null for a date it cannot parse, and a null text
                        // leaves the view empty.
                        holder.txtHomeWorkDate.text = parseDateFormat(homeWorkData.hw.homeworkdate)
                        // DiskCacheStrategy.NONE keeps the thumbnail out of Glide's disk cache, so
                        // it is fetched again once it drops out of memory.
                        Glide.with(activity!!.applicationContext)
                                .load(Constant.SchoolAdminImageURL + "homework/thumb/" + homeWorkData.hw.document_thumbnail)
                                .centerCrop()
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .placeholder(progressDrawable)
                                .into(holder.imgHomework)

                    }
                    // The student photo is loaded even when the row has no homework.
                    Glide.with(activity!!.applicationContext)
                            .load(Constant.SchoolAdminImageURL + "student/" + homeWorkData.photo)
                            .centerCrop()
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(progressDrawable)
                            .into(holder.imgUser)
                    holder.txtUserName.text = homeWorkData.studentname
                    // Strips each ".0" from the count string, so "3.0" shows as "3".
                    holder.txtTotalComent.text = homeWorkData.totalcomment.replace(".0", "")
                    holder.txtTotalLike.text = homeWorkData.totallike.replace(".0", "")
                    // Comment preview views are hidden in every row.
                    holder.txtCommentUserName.visibility = View.GONE
                    holder.txtComment.visibility = View.GONE
                    holder.likesImageView.setOnClickListener {
                        if (homeWorkData.hw != null && homeWorkData.studentid != null) {
                            // Liking needs both the homework and the student id, otherwise the tap
                            // does nothing. The holder is passed along so the response can change
                            // this row's icon.
                            addLikeHomeworkCallApi(homeWorkData.hw.homeworkid, homeWorkData.studentid, 0, holder)
                        }

                    }
                    // This listener replaces the one set at the start of this method, because a
                    // view keeps only its last click listener. A row without its homework opens
                    // nothing, here and from the comment views below.
                    holder.imgHomework.setOnClickListener {
                        if (homeWorkData.hw == null) return@setOnClickListener
                        startActivity(Intent(activity!!.applicationContext, FullScreenImageActivity::class.java)
                                .putExtra("imageUrl", Constant.SchoolAdminImageURL + "homework/" + homeWorkData.hw.document))
                    }

                    // The comment area shows whenever comentDetails is present, whatever it
                    // contains.
                    if (homeWorkData.comentDetails != null) {
                        holder.commentList.visibility = View.VISIBLE
                    } else {
                        holder.commentList.visibility = View.GONE
                    }
                    // The comment icon and the comment area open CommentActivity with the same
                    // extras.
                    holder.commentImageView.setOnClickListener {
                        if (homeWorkData.hw == null) return@setOnClickListener
                        val intent = Intent(activity!!, CommentActivity::class.java)
                        intent.putExtra("comment", "2")
                        intent.putExtra("homeworkId", homeWorkData.hw.homeworkid)
                        intent.putExtra("studentId", homeWorkData.studentid)
                        intent.putExtra("studentname", homeWorkData.studentname)
                        intent.putExtra("studentimage", homeWorkData.photo)
                        startActivity(intent)
                    }
                    holder.commentList.setOnClickListener {
                        if (homeWorkData.hw == null) return@setOnClickListener
                        val intent = Intent(activity!!, CommentActivity::class.java)
                        intent.putExtra("comment", "2")
                        intent.putExtra("homeworkId", homeWorkData.hw.homeworkid)
                        intent.putExtra("studentId", homeWorkData.studentid)
                        intent.putExtra("studentname", homeWorkData.studentname)
                        intent.putExtra("studentimage", homeWorkData.photo)
                        startActivity(intent)
                    }

                } catch (e: Exception) {

                }
            }

        })

        // Setting a new adapter drops the previous one and binds all rows again from the new list.
        homeWorkRecycler.adapter = adapter

    }

    /**
     * Posts the like without a loading dialog. On success it shows the filled icon at once and
     * then fetches the whole list with the loader, which rebuilds the adapter so the counts
     * update. A server error response restores thumbsup and shows the message. Network failures
     * only show a toast and leave the icon unchanged.
     */
    private fun addLikeHomeworkCallApi(homeworkid: String, studentid: String, likeString: Int, holder: HomeWorkViewHolder) {
        val map = HashMap<String, String>()
        map["homeworkId"] = homeworkid
        // Reads the same stored parent data as the homework fetch, here through the activity
        // context.
        map["parentId"] = Constant.getParentData(activity!!).parentid.toString()
        map["schoolId"] = Constant.getParentData(activity!!).school.toString()
        map["studentId"] = studentid

        ApiConnection.connectPost(activity!!, "My Ideal School", false, null, ApiCallBack.addLikeHomework(map), object : ApiConnection.ConnectListener {
            override fun onResponseSuccess(response: String, headers: Headers, responseCode: Int) {
                holder.likesImageView.setImageDrawable(resources.getDrawable(R.drawable.like))
                getHomeWorkDetailCallApi(true)
            }

            override fun onResponseFailure(responseData: BaseData, headers: Headers, responseCode: Int) {
                Utils.popToast(activity!!, responseData.message)
                holder.likesImageView.setImageDrawable(resources.getDrawable(R.drawable.thumbsup))
            }

            override fun onFailure(headers: Headers) {
                Utils.popToast(activity ?: return, getString(R.string.failure))
            }

            override fun onConnectionFailure() {
                Utils.popToast(activity ?: return, getString(R.string.errorCheckNet))
            }

            // Nothing is shown and the icon is left as it was.
            override fun onException(headers: Headers, code: Int) {

            }
        })
    }

    /**
     * Turns a day/month/year string into an abbreviated month, the day and the year, joined by " ,
     * ". No locale is given, so the month name follows the device's default locale.
     * SimpleDateFormat is lenient by default, so an out-of-range day such as 31 in February rolls
     * into the next month rather than failing.
     */
    fun parseDateFormat(time: String): String? {
        var inputPattern = "dd/MM/yyyy"
        var outputPattern = "MMM dd , yyyy"
        var inputFormat = SimpleDateFormat(inputPattern)
        var outputFormat = SimpleDateFormat(outputPattern)
        var dateReturn: Date? = null
        // Stays null when parsing fails, and the caller then shows no date.
        var returnFormatedDate: String? = null
        try {
            dateReturn = inputFormat.parse(time)
            returnFormatedDate = outputFormat.format(dateReturn)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return returnFormatedDate
    }

}
