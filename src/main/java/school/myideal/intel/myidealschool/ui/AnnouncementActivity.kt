/*
 * Shows a scrollable list of school announcements and reloads it when the user pulls to refresh.
 * On create, the stored login role picks the request: a parent posts its parent id and school, and
 * a school admin posts the school id, both through ApiConnection.connectPost. Gson parses a
 * successful reply into announcementList, and a non-empty list gets a fresh CustomAdapter whose
 * callbacks inflate the rows and format each title, description and date. The floating menu for
 * adding announcements appears for admins only, and it hides and returns as the list scrolls.
 * Every reply callback in both requests ends the refresh spinner.
 */
package school.myideal.intel.myidealschool.ui

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.synthetic.main.activity_announcement.*
import okhttp3.Headers
import school.myideal.intel.myidealschool.R
import school.myideal.intel.myidealschool.adapter.CustomAdapter
import school.myideal.intel.myidealschool.connection.ApiCallBack
import school.myideal.intel.myidealschool.connection.ApiConnection
import school.myideal.intel.myidealschool.constant.Constant
import school.myideal.intel.myidealschool.constant.Utils
import school.myideal.intel.myidealschool.helper.MapDeserializerDoubleAsIntFix
import school.myideal.intel.myidealschool.model.AnnouncementData
import school.myideal.intel.myidealschool.model.BaseData
import school.myideal.intel.myidealschool.viewHolder.AnnuncementViewHolder

/**
 * The activity is its own refresh listener and click listener, so swipeLayout and
 * fabAddAnnouncement call back into onRefresh and onClick here.
 */
class AnnouncementActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Holds the rows being shown. Each successful reply replaces it with a new list, and onRefresh
     * empties it in place.
     */
    var announcementList: ArrayList<AnnouncementData> = ArrayList()
    /**
     * Set only once a reply holds at least one announcement, so it can still be unset when
     * onRefresh runs, which is why onRefresh checks isInitialized first.
     */
    lateinit var adapter: CustomAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_announcement)
        initView()
    }

    /**
     * The admin check comes first, so if both kinds of login data are stored, the menu is shown.
     */
    private fun checkUser() {
        if (Constant.checkSchoolAdminData(this)) {
            febMenu.visibility = View.VISIBLE
        } else if (Constant.checkParentData(this)) {
            febMenu.visibility = View.GONE
        }
    }

    private fun initView() {
        setSupportActionBar(toolbarAnnoumcement)
        // The toolbar was installed just above, so supportActionBar is not null here.
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbarAnnoumcement.setNavigationOnClickListener { onBackPressed() }
        val manager = LinearLayoutManager(this)
        announcementRecycler.layoutManager = manager
        announcementRecycler.setHasFixedSize(true)
        fabAddAnnouncement.setOnClickListener(this)

        announcementRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Scrolling down hides the menu and scrolling up brings it back, for an admin only
                // as checkUser shows it. It is closed first, so an expanded menu collapses instead
                // of reappearing open.
                if (dy > 0 && febMenu.visibility == View.VISIBLE) {
                    febMenu.close(true)
                    febMenu.visibility = View.GONE
                } else if (dy < 0 && febMenu.visibility != View.VISIBLE && Constant.checkSchoolAdminData(this@AnnouncementActivity)) {
                    febMenu.close(true)
                    febMenu.showMenu(true)
                    febMenu.visibility = View.VISIBLE
                }
            }
        })
        swipeLayout.setOnRefreshListener(this)
        swipeLayout.setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark, android.R.color.holo_blue_dark)
        // The first load passes loader=true. Here the parent check comes before the admin check,
        // the reverse of the order in onRefresh. With no network, only a toast appears and the
        // list stays empty.
        if (Constant.checkParentData(this)) {
            if (!Utils.isNetworkAvailable(this))
                Utils.popToast(this, getString(R.string.internet_not_avail))
            else
                getAnnouncementParentCallApi(true)
        } else if (Constant.checkSchoolAdminData(this)) {
            if (!Utils.isNetworkAvailable(this))
                Utils.popToast(this, getString(R.string.internet_not_avail))
            else
                getAnnouncementCallApi(true)
        }
        checkUser()
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The menu is collapsed before leaving, so it is not left expanded when the user comes
            // back.
            R.id.fabAddAnnouncement -> {
                febMenu.close(true)
                startActivity(Intent(this, AddAnnouncementActivity::class.java))
            }
        }
    }

    override fun onRefresh() {
        // Without a network, the spinner that the swipe gesture started is turned off at once.
        if (!Utils.isNetworkAvailable(this)) {
            swipeLayout.isRefreshing=false
            Utils.popToast(this, getString(R.string.internet_not_avail))
        } else{
            // The request passes loader=false, so this spinner is the only progress shown during a
            // refresh. The shown adapter reads this list, so it is told the rows are gone.
            swipeLayout.isRefreshing=true
            announcementList.clear()
            if (::adapter.isInitialized) adapter.notifyDataSetChanged()
            if (Constant.checkSchoolAdminData(this)) {
                getAnnouncementCallApi(false)
            } else if (Constant.checkParentData(this)) {
                getAnnouncementParentCallApi(false)
            }
        }
    }

    /**
     * Loads announcements for a parent, sending the stored parent id and school as the two request
     * fields.
     */
    private fun getAnnouncementParentCallApi(loader: Boolean) {
        val map = HashMap<String, String>()
        map["parent"] = Constant.getParentData(this).parentid
        map["school"] = Constant.getParentData(applicationContext).school

        ApiConnection.connectPost(this@AnnouncementActivity,
                "My Ideal School",
                loader,
                null,
                ApiCallBack.getAnnouncementParent(map),
                object : ApiConnection.ConnectListener {
                    // The body is read as a JSON array of AnnouncementData into a new list. An
                    // empty array builds no adapter, so after a refresh has cleared the old list
                    // the screen simply shows no rows.
                    override fun onResponseSuccess(response: String, headers: Headers, code: Int) {
                        GsonBuilder().registerTypeAdapter(object : TypeToken<Map<String, Any>>() {}.type, MapDeserializerDoubleAsIntFix())
                        val listType = object : TypeToken<List<AnnouncementData>>() {
                        }.type
                        announcementList = Gson().fromJson(response, listType)

                        if (announcementList.size > 0) {
                            setDetaislAdapter(announcementList)
                        }
                        swipeLayout.isRefreshing=false
                    }

                    // A failure reply shows the server's own message, while onException below only
                    // stops the spinner and shows no toast.
                    override fun onResponseFailure(responseData: BaseData, headers: Headers, code: Int) {
                        swipeLayout.isRefreshing=false
                        Utils.popToast(this@AnnouncementActivity, responseData.message)
                    }

                    override fun onFailure(headers: Headers) {
                        swipeLayout.isRefreshing=false
                        Utils.popToast(this@AnnouncementActivity, getString(R.string.failure))
                    }

                    override fun onConnectionFailure() {
                        swipeLayout.isRefreshing=false
                        Utils.popToast(this@AnnouncementActivity, getString(R.string.errorCheckNet))
                    }

                    override fun onException(headers: Headers, code: Int) {
                        swipeLayout.isRefreshing=false
                    }
                }
        )
    }

    /**
     * Same flow as the parent request, but the only field is the admin's school id, converted to a
     * string.
     */
    private fun getAnnouncementCallApi(loader: Boolean) {
        val map = HashMap<String, String>()
        map["school"] = Constant.getSchoolAdminData(this).id.toString()

        ApiConnection.connectPost(this@AnnouncementActivity,
                "My Ideal School",
                loader,
                null,
                ApiCallBack.getAnnouncement(map),
                object : ApiConnection.ConnectListener {
                    override fun onResponseSuccess(response: String, headers: Headers, code: Int) {
                        GsonBuilder().registerTypeAdapter(object : TypeToken<Map<String, Any>>() {}.type, MapDeserializerDoubleAsIntFix())
                        val listType = object : TypeToken<List<AnnouncementData>>() {
                        }.type

                        announcementList = Gson().fromJson(response, listType)

                        if (announcementList.size > 0) {
                            setDetaislAdapter(announcementList)
                        }
                        swipeLayout.isRefreshing=false

                    }

                    override fun onResponseFailure(responseData: BaseData, headers: Headers, code: Int) {
                        swipeLayout.isRefreshing=false
                        Utils.popToast(this@AnnouncementActivity, responseData.message)
                    }

                    override fun onFailure(headers: Headers) {
                        swipeLayout.isRefreshing=false
                        Utils.popToast(this@AnnouncementActivity, getString(R.string.failure))
                    }

                    override fun onConnectionFailure() {
                        swipeLayout.isRefreshing=false
                        Utils.popToast(this@AnnouncementActivity, getString(R.string.errorCheckNet))
                    }

                    override fun onException(headers: Headers, code: Int) {
                        swipeLayout.isRefreshing=false
                    }
                }
        )
    }

    /**
     * The adapter reads the list passed in here, not the field, so later reassignments of
     * announcementList never reach it. Each successful reply therefore builds and attaches a new
     * adapter.
     */
    private fun setDetaislAdapter(announcementList: ArrayList<AnnouncementData>) {
        adapter = CustomAdapter(object : CustomAdapter.AdapterListener {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.announcement_item, parent, false)
                return AnnuncementViewHolder(view)
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val itemHolder = holder as AnnuncementViewHolder
                val data = announcementList[position]
                // Html.fromHtml turns the stored markup into styled text, and toString keeps only
                // its plain characters, so tags never show in the row.
                itemHolder.txtTitle.text = Html.fromHtml(data.title).toString()
                itemHolder.txtDescription.text = Html.fromHtml(data.description).toString()
                // parseDateFormat returns null for a date it cannot read, and a null text leaves
                // the date view empty.
                itemHolder.txtDate.text =parseDateFormat(data.announcementdate)
            }

            override fun getItemCount(): Int {
                return announcementList.size
            }

            // Every row uses the single announcement_item layout, so one view type is enough.
            override fun getItemViewType(position: Int): Int {
                return 0
            }

            override fun filterData(text:String) {

            }
        })
        announcementRecycler.adapter = adapter
    }

    // Converts a dd/MM/yyyy date for display; returns null when it cannot be parsed
    fun parseDateFormat(time:String):String?{
        val inputPattern = "dd/MM/yyyy"
        // The output gives the short month name in the device's default locale, then the two-digit
        // day, a spaced comma and the year. For example, month 03 prints as Mar in English.
        val outputPattern="MMM dd , yyyy"
        // SimpleDateFormat parses leniently by default, so an out-of-range day or month rolls over
        // into a later date instead of failing.
        val inputFormat= SimpleDateFormat(inputPattern);
        val outputFormat= SimpleDateFormat(outputPattern);

        var date:Date? = null;
        var str:String? = null;

        // Only ParseException is caught. Both formats are built fresh on each call, so no
        // SimpleDateFormat instance is shared between rows.
        try {
            date = inputFormat.parse(time);
            str = outputFormat.format(date);
        } catch ( e :ParseException) {
            e.printStackTrace();
        }
        return str;
    }
}
