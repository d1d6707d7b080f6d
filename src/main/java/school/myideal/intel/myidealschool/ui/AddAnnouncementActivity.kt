/*
 * Lets a school admin pick a class and a section from spinners filled by the server, enter a title
 * and description, and post an announcement dated today. On creation it fetches the class list.
 * Choosing a class with an id above zero fetches that class's sections into the second spinner.
 * The button validates the form and then submits it. The spinner listeners write selectedClassId
 * and selectedSectionId, and validate and the submit call read them. Each list starts with a
 * placeholder whose id is "0", which validate treats as no choice.
 */
package school.myideal.intel.myidealschool.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.AdapterView

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_add_announcement.*

import okhttp3.Headers

import org.json.JSONArray

import school.myideal.intel.myidealschool.R
import school.myideal.intel.myidealschool.adapter.CustomSpinnerAdapter
import school.myideal.intel.myidealschool.connection.ApiCallBack
import school.myideal.intel.myidealschool.connection.ApiConnection
import school.myideal.intel.myidealschool.constant.Constant
import school.myideal.intel.myidealschool.constant.Utils
import school.myideal.intel.myidealschool.helper.ValidateHelper
import school.myideal.intel.myidealschool.model.BaseData
import school.myideal.intel.myidealschool.model.SpinnnerItemModel

class AddAnnouncementActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Reassigned each time a list is rebuilt, to hold that list's placeholder entry.
     */
    lateinit var spinnerModel: SpinnnerItemModel
    var spinnerListClass: ArrayList<SpinnnerItemModel> = ArrayList()
    var spinnerListSection: ArrayList<SpinnnerItemModel> = ArrayList()
    /**
     * "0" matches the placeholder id and means no selection. These ids go through toInt, so only
     * numeric id strings from the server fit them.
     */
    var selectedClassId: String = "0"
    var selectedSectionId: String = "0"

    var classAdapter: CustomSpinnerAdapter? = null
    var sectionAdapter: CustomSpinnerAdapter? = null
    private var mToolbar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_announcement)

        initViews()
        setOnClickListener()
    }

    private fun initViews() {
        mToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(mToolbar)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        mToolbar!!.setNavigationOnClickListener { onBackPressed() }

        // load the class list only when the network is available
        if (!Utils.isNetworkAvailable(this)) {
            Utils.popToast(this, getString(R.string.internet_not_avail))
        } else {
            // The class list is requested only here, once per creation of the activity.
            getClassListCallApi()
        }
    }

    private fun setOnClickListener() {
        spinnerClassAddAnnouncement.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                //  selected item
                selectedClassId = spinnerListClass[position].getId()

                // Position 0 is the placeholder, with id "0", so selecting it sends no section
                // request.
                if (selectedClassId.toInt() > 0) {
                    getSectionListCallApi()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                // do nothing
            }
        }
        spinnerSectionAddAnnouncement.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                //  selected item
                selectedSectionId = spinnerListSection[position].getId()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                // do nothing
            }
        }
        btAddAnouncement.setOnClickListener(this)

    }

    override fun onClick(view: View) {
        when (view.id) {
            // Validation runs before the network check, so form errors are reported even when
            // offline, and nothing is sent unless both checks pass.
            R.id.btAddAnouncement -> {


                // validate fields
                if (!validate())
                    return

                // check network availability
                if (!Utils.isNetworkAvailable(this)) {
                    Utils.popToast(this, getString(R.string.internet_not_avail))
                    return
                }

                // submit the announcement
                addAnnouncementCallApi()


            }
        }

    }

    /**
     * The placeholder goes in first, so server rows begin at position 1. For example, three
     * classes from the server give a list of size 4.
     */
    private fun getClassListCallApi() {
        spinnerListClass = ArrayList()
        spinnerModel = SpinnnerItemModel()
        spinnerModel.setId("0")
        spinnerModel.setName("----- Select Class -----")
        spinnerListClass.add(spinnerModel)


        val data = HashMap<String, String>()
        // The school id comes from the stored admin data and limits the request to that school's
        // classes.
        data["schoolId"] = Constant.getSchoolAdminData(this).getId().toString()

        ApiConnection.connectPost(this, "My Ideal School", false, null, ApiCallBack.getClass(data), object : ApiConnection.ConnectListener {
            override fun onResponseSuccess(response: String, headers: Headers, code: Int) {
                // The response must be a JSON array of objects with "classid" and "classname"
                // strings.
                val jsonArr = JSONArray(response)
                for (i in 0 until jsonArr.length()) {
                    val model = SpinnnerItemModel()
                    model.setId(jsonArr.getJSONObject(i).getString("classid"))
                    model.setName(jsonArr.getJSONObject(i).getString("classname"))
                    spinnerListClass.add(model)
                }

                // The placeholder makes the size at least 1, so this branch runs on every
                // successful response.
                if (spinnerListClass.size > 0) {
                    classAdapter = CustomSpinnerAdapter(this@AddAnnouncementActivity, spinnerListClass)
                    spinnerClassAddAnnouncement.adapter = classAdapter
                }
            }

            // On this and the other failure callbacks the class spinner gets no adapter from this
            // call, and the user only sees a toast.
            override fun onResponseFailure(responseData: BaseData, headers: Headers, code: Int) {
                Utils.popToast(this@AddAnnouncementActivity, responseData.getMessage())
            }

            override fun onFailure(headers: Headers) {
                Utils.popToast(this@AddAnnouncementActivity, getString(R.string.failure))
            }

            override fun onConnectionFailure() {
                Utils.popToast(this@AddAnnouncementActivity, getString(R.string.errorCheckNet))
            }

            // Nothing is shown to the user when this callback fires.
            override fun onException(headers: Headers, code: Int) {

            }

        })
    }

    /**
     * The placeholder list is built and bound before the request, so the spinner shows only the
     * placeholder until the response arrives.
     */
    private fun getSectionListCallApi() {
        // Rebuilt and shown on each class change so sections from the previously chosen class are
        // dropped while the new ones load.
        spinnerListSection = ArrayList()
        spinnerModel = SpinnnerItemModel()
        spinnerModel.setId("0")
        spinnerModel.setName("----- Select Section -----")
        spinnerListSection.add(spinnerModel)
        sectionAdapter = CustomSpinnerAdapter(this@AddAnnouncementActivity, spinnerListSection)
        spinnerSectionAddAnnouncement.adapter = sectionAdapter


        val data = HashMap<String, String>()
        // The request carries the class id as it stood when the call was made.
        data["classId"] = selectedClassId

        ApiConnection.connectPost(this, "My Ideal School", false, null, ApiCallBack.getSection(data), object : ApiConnection.ConnectListener {
            override fun onResponseSuccess(response: String, headers: Headers, code: Int) {
                val jsonArr = JSONArray(response)
                for (i in 0 until jsonArr.length()) {
                    val model = SpinnnerItemModel()
                    model.setId(jsonArr.getJSONObject(i).getString("sectionid"))
                    model.setName(jsonArr.getJSONObject(i).getString("sectionname"))
                    spinnerListSection.add(model)
                }

                // The size is always at least 1 because the placeholder was added before the
                // request.
                if (spinnerListSection.size > 0) {
                    sectionAdapter = CustomSpinnerAdapter(this@AddAnnouncementActivity, spinnerListSection)
                    spinnerSectionAddAnnouncement.adapter = sectionAdapter
                }
            }

            override fun onResponseFailure(responseData: BaseData, headers: Headers, code: Int) {
                Utils.popToast(this@AddAnnouncementActivity, responseData.getMessage())
                // This rebinds the spinner to the list as it stands, which after a failed response
                // holds only the placeholder.
                sectionAdapter = CustomSpinnerAdapter(this@AddAnnouncementActivity, spinnerListSection)
                spinnerSectionAddAnnouncement.adapter = sectionAdapter
            }

            override fun onFailure(headers: Headers) {
                Utils.popToast(this@AddAnnouncementActivity, getString(R.string.failure))
            }

            override fun onConnectionFailure() {
                Utils.popToast(this@AddAnnouncementActivity, getString(R.string.errorCheckNet))
            }

            override fun onException(headers: Headers, code: Int) {

            }

        })
    }

    /**
     * The map's keys are the form fields the add-announcement call sends: school, the two selected
     * ids, the two texts and today's date.
     */
    private fun addAnnouncementCallApi() {

        val data = HashMap<String, String>()
        data["school"] = Constant.getSchoolAdminData(this@AddAnnouncementActivity).getId().toString()
        data["class"] = selectedClassId
        data["section"] = selectedSectionId
        data["announcementtitle"] = edAnntitle.text.toString()
        data["description"] = edAnnDesc.text.toString()
        // The date uses the device clock and a "dd/MM/yyyy" pattern: day and month zero-padded to
        // two digits, then a four-digit year, separated by slashes.
        data["announcementdate"] = SimpleDateFormat("dd/MM/yyyy").format(Date())

        ApiConnection.connectPost(this, "My Ideal School", true, null, ApiCallBack.addAnnouncement(data), object : ApiConnection.ConnectListener {
            override fun onResponseSuccess(response: String, headers: Headers, code: Int) {
                // The raw response body becomes the toast text. Only this success path closes the
                // screen; on the failure paths the form stays filled so it can be sent again.
                Utils.popToast(this@AddAnnouncementActivity, response)
                finish()
            }

            override fun onResponseFailure(responseData: BaseData, headers: Headers, code: Int) {
                Utils.popToast(this@AddAnnouncementActivity, responseData.getMessage())
            }

            override fun onFailure(headers: Headers) {
                Utils.popToast(this@AddAnnouncementActivity, getString(R.string.failure))
            }

            override fun onConnectionFailure() {
                Utils.popToast(this@AddAnnouncementActivity, getString(R.string.errorCheckNet))
            }

            override fun onException(headers: Headers, code: Int) {

            }

        })
    }

    /**
     * The checks run in order: title, description, class, section. The first that fails shows its
     * own message and returns, so only one message appears per attempt.
     */
    private fun validate(): Boolean {
        if (!ValidateHelper.validateEditText(edAnntitle)) {
            Utils.popToast(this, getString(R.string.lbl_ann_title))
            return false
        } else if (!ValidateHelper.validateEditText(edAnnDesc)) {
            Utils.popToast(this, getString(R.string.lbl_ann_desc))
            return false
        }
        // A zero id means the placeholder is still selected, or for the section, that no section
        // has been picked since the activity started.
        if (selectedClassId.toInt() == 0) {
            Utils.popToast(this, getString(R.string.lbl_class_not_null))
            return false
        }
        if (selectedSectionId.toInt() == 0) {
            Utils.popToast(this, getString(R.string.lbl_section_not_null))
            return false
        }
        return true
    }
}
