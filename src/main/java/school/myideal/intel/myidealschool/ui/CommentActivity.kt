/*
 * Shows the comments on one homework in a pull-to-refresh list and, for a parent, lets them post a
 * new one. The "comment" intent extra picks the load call: "1" fetches by homework alone and "2"
 * fetches by homework and the signed-in parent. Every load replaces commentList, which the adapter
 * reads on each bind. A post appends a local entry at once, sends it, and on success reloads the
 * list by the same mode. Each network callback stops the swipe spinner, and most failures also
 * show a toast.
 */
package school.myideal.intel.myidealschool.ui

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.bumptech.glide.Glide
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
import school.myideal.intel.myidealschool.model.ComentData
import school.myideal.intel.myidealschool.viewHolder.CommentViewHolder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap

class CommentActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set by initViews; the navigation (up) arrow calls onBackPressed.
     */
    private var mToolbar: Toolbar? = null
    /**
     * Created by getCommentAdapter; it must exist before scrollToBottom, onRefresh or any load
     * callback touches it.
     */
    lateinit var adapter: CustomAdapter
    /**
     * Backing data for the adapter. Load responses assign a new list to this property rather than
     * filling the old one; the adapter still sees it because its callbacks read the property each
     * time.
     */
    var commentList = ArrayList<ComentData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment)
        initViews()
    }

    /**
     * Sets up the toolbar, swipe layout and list, then starts the first load and wires the send
     * button.
     */
    private fun initViews() {
        // get reference to Views
        mToolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(mToolbar)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        mToolbar!!.setNavigationOnClickListener { onBackPressed() }

        findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayoutComment).setOnRefreshListener(this)
        findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayoutComment).setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_green_dark, android.R.color.holo_orange_dark, android.R.color.holo_blue_dark)


        val rvManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvComment).layoutManager = rvManager
        findViewById<RecyclerView>(R.id.rvComment).setHasFixedSize(true)

        // Must run before the loads and scrollToBottom below, because both use adapter.
        getCommentAdapter()

        // With any other value, or no extra, no load starts here.
        if (intent.getStringExtra("comment") == "1") {
            getCommentListCallApi(true)
        } else if (intent.getStringExtra("comment") == "2") {
            getCommentCallApi(true)
        }
        // Runs right after the request is started, so it scrolls by whatever commentList holds at
        // this moment.
        scrollToBottom()
        checkCommentView()

        findViewById<Button>(R.id.btnComment).setOnClickListener {
            // Any non-empty text counts, including text made only of spaces.
            if (findViewById<EditText>(R.id.edComment).length() > 0) {
                //get current date time with Calendar()
                val cal = Calendar.getInstance()

                // Abbreviated month, two-digit day, then " , " and a four-digit year; this string
                // is shown as the comment's date.
                val dateFormat = SimpleDateFormat("MMM dd , yyyy")
                val date = dateFormat.format(cal.time)

                val data = ComentData()
                data.comments = findViewById<EditText>(R.id.edComment).text.toString()
                data.school = Constant.getParentData(this).school.toString()
                data.parent = Constant.getParentData(this).parentid.toString()
                data.student = intent.getStringExtra("studentId")
                data.studentname = intent.getStringExtra("studentname")
                // the adapter adds the image URL prefix when binding
                data.photo = intent.getStringExtra("studentimage")
                data.homework = intent.getStringExtra("homeworkId")
                data.date = date
                // The new entry shows at once, before the server confirms it. If the post fails it
                // stays in the list until the next load.
                commentList.add(data)
                addCommentCallApi(data)
                scrollToBottom()
                findViewById<EditText>(R.id.edComment).setText("")
            } else {
                Toast.makeText(applicationContext, "Please Enter Message", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * A parent sees the input row; a school admin has it hidden. If neither check passes, the
     * layout's own visibility is kept.
     */
    private fun checkCommentView() {
        // check User View
        if (Constant.checkParentData(this@CommentActivity)) {
            findViewById<LinearLayout>(R.id.linearComment).visibility = View.VISIBLE
        } else if (Constant.checkSchoolAdminData(this@CommentActivity)) {
            findViewById<LinearLayout>(R.id.linearComment).visibility = View.GONE
        }
    }

    /**
     * Sends only school, parent, homework, student and comment text; the date, name and photo set
     * on data stay local.
     */
    private fun addCommentCallApi(data: ComentData) {

        val params = HashMap<String, String>()
        params["schoolId"] = data.school
        params["parentId"] = data.parent
        params["homeworkId"] = data.homework
        params["studentId"] = data.student
        params["comment"] = data.comments
        // The progress flag is false, so no progress display is requested for a post.
        ApiConnection.connectPost(this@CommentActivity, "My Ideal School", false, null, ApiCallBack.addComment(params), object : ApiConnection.ConnectListener {
            override fun onResponseSuccess(response: String, headers: Headers, responseCode: Int) {
                // A successful post reloads the list of the mode that opened the screen. The
                // response replaces commentList, including the entry added locally.
                if (intent.getStringExtra("comment") == "2") {
                    getCommentCallApi(true)
                } else {
                    getCommentListCallApi(true)
                }
            }

            // On any failure the locally added entry is not removed.
            override fun onResponseFailure(responseData: BaseData, headers: Headers, responseCode: Int) {
                findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayoutComment).isRefreshing = false
                Utils.popToast(this@CommentActivity, responseData.message)
            }

            override fun onFailure(headers: Headers) {
                findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayoutComment).isRefreshing = false
                Utils.popToast(this@CommentActivity, getString(R.string.failure))
            }

            override fun onConnectionFailure() {
                findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayoutComment).isRefreshing = false
                Utils.popToast(this@CommentActivity, getString(R.string.errorCheckNet))
            }

            // An exception only stops the spinner and shows no message.
            override fun onException(headers: Headers, responseCode: Int) {
                findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayoutComment).isRefreshing = false
            }
        })
    }

    /**
     * Offline, the spinner is stopped and nothing else changes. Online, the list is emptied and
     * one load is started in the screen's mode.
     */
    override fun onRefresh() {
        if (!Utils.isNetworkAvailable(this)) {
            findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayoutComment).isRefreshing = false
            Utils.popToast(this, getString(R.string.internet_not_avail))
        } else {
            findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayoutComment).isRefreshing = true
            // The callback assigns a new list anyway. Clearing first empties the old list, and the
            // adapter is told so, before the response arrives.
            commentList.clear()
            adapter.notifyDataSetChanged()
            if (intent.getStringExtra("comment") == "1") {
                // False here because the swipe spinner already shows progress.
                getCommentListCallApi(false)
            } else if (intent.getStringExtra("comment") == "2") {
                getCommentCallApi(false)
            }
        }
    }


    /**
     * Notifies the adapter first so the item count is current. With 5 items it scrolls to position
     * 4; with 0 or 1 item it does not scroll.
     */
    private fun scrollToBottom() {
        adapter.notifyDataSetChanged()
        if (adapter.itemCount > 1) {
            findViewById<RecyclerView>(R.id.rvComment).layoutManager!!.smoothScrollToPosition(findViewById<RecyclerView>(R.id.rvComment), null, adapter.itemCount - 1)
        }
    }

    /**
     * Loads comments for the homework limited to the signed-in parent, sent under the key
     * "parentsId". isProgress is true on first open and after a post, and false from a swipe
     * refresh.
     */
    private fun getCommentCallApi(isProgress: Boolean) {
        val params = HashMap<String, String>()
        params["homeworkId"] = intent.getStringExtra("homeworkId")
        params["parentsId"] = Constant.getParentData(this@CommentActivity).parentid


        ApiConnection.connectPost(this, "My Ideal School", isProgress, null, ApiCallBack.getComment(params), object : ApiConnection.ConnectListener {
            override fun onResponseSuccess(response: String, headers: Headers, responseCode: Int) {
                GsonBuilder().registerTypeAdapter(
                        object : TypeToken<Map<String, Any>>() {
                        }.type,
                        MapDeserializerDoubleAsIntFix()
                )
                val typeToken = object : TypeToken<List<ComentData>>() {}.type
                // Replaces the list reference; a JSON array with no entries gives an empty list.
                commentList = Gson().fromJson<ArrayList<ComentData>>(response, typeToken)

                // An empty list is shown too, and stops the spinner.
                adapter.notifyDataSetChanged()
                // Every callback clears isRefreshing, so the spinner stops whichever way the
                // request ends.
                findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayoutComment).isRefreshing = false
            }

            override fun onResponseFailure(responseData: BaseData, headers: Headers, responseCode: Int) {
                findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayoutComment).isRefreshing = false
                Utils.popToast(this@CommentActivity, responseData.message)
            }

            override fun onFailure(headers: Headers) {
                findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayoutComment).isRefreshing = false
                Utils.popToast(this@CommentActivity, getString(R.string.failure))
            }

            override fun onConnectionFailure() {
                findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayoutComment).isRefreshing = false
                Utils.popToast(this@CommentActivity, getString(R.string.errorCheckNet))
            }

            override fun onException(headers: Headers, responseCode: Int) {
                findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayoutComment).isRefreshing = false
            }
        })
    }

    /**
     * Loads every comment for the homework, sending only homeworkId. Its callbacks handle the
     * response the same way getCommentCallApi does.
     */
    private fun getCommentListCallApi(isProgress: Boolean) {
        val params = HashMap<String, String>()
        params["homeworkId"] = intent.getStringExtra("homeworkId")

        ApiConnection.connectPost(this, "My Ideal School", isProgress, null, ApiCallBack.getCommentList(params), object : ApiConnection.ConnectListener {
            override fun onResponseSuccess(response: String, headers: Headers, responseCode: Int) {
                GsonBuilder().registerTypeAdapter(
                        object : TypeToken<Map<String, Any>>() {
                        }.type,
                        MapDeserializerDoubleAsIntFix()
                )
                val typeToken = object : TypeToken<List<ComentData>>() {}.type
                // Same replacement as in getCommentCallApi; the adapter reads the new list on its
                // next bind.
                commentList = Gson().fromJson<ArrayList<ComentData>>(response, typeToken)

                // An empty list is shown too, and stops the spinner.
                adapter.notifyDataSetChanged()
                findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayoutComment).isRefreshing = false
            }

            override fun onResponseFailure(responseData: BaseData, headers: Headers, responseCode: Int) {
                findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayoutComment).isRefreshing = false
                Utils.popToast(this@CommentActivity, responseData.message)
            }

            override fun onFailure(headers: Headers) {
                findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayoutComment).isRefreshing = false
                Utils.popToast(this@CommentActivity, getString(R.string.failure))
            }

            override fun onConnectionFailure() {
                findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayoutComment).isRefreshing = false
                Utils.popToast(this@CommentActivity, getString(R.string.errorCheckNet))
            }

            override fun onException(headers: Headers, responseCode: Int) {
                findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayoutComment).isRefreshing = false
            }
        })
    }

    /**
     * Builds the adapter from callbacks that all read commentList, then attaches it to the list
     * view.
     */
    private fun getCommentAdapter() {
        adapter = CustomAdapter(object : CustomAdapter.AdapterListener {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.comment_list_item, parent, false)
                // The holder exposes imgUser, txtUserName, txtCommentMessage and txtCommentDate,
                // which the bind below fills.
                return CommentViewHolder(itemView)
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                with(holder as CommentViewHolder) {
                    // Reads the current commentList, so a list replaced by a load is picked up
                    // after notifyDataSetChanged.
                    val data = commentList[position]
                    Glide.with(this@CommentActivity)
                            .load(Constant.SchoolAdminImageURL + "student/" + data.photo)
                            .centerCrop()
                            .placeholder(R.drawable.user)
                            .into(imgUser)
                    txtUserName.text = data.studentname
                    txtCommentMessage.text = data.comments
                    txtCommentDate.text = data.date
                }
            }

            override fun getItemViewType(position: Int): Int {
                // Every row uses the one comment layout, so a single view type is enough.
                return 0
            }

            override fun getItemCount(): Int {
                // Tracks the live list size; after a refresh clears the list this is 0 until the
                // response arrives.
                return commentList.size
            }

            override fun filterData(text: String) {
            }
        })
        // Attached once here; later loads only notify this same adapter.
        findViewById<RecyclerView>(R.id.rvComment).adapter = adapter
    }

}
