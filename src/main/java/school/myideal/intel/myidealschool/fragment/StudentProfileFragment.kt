/*
 * Shows the students of a chosen class and section, and lets the user search them, switch each
 * student's Active or Inactive status and open one student's details. Creating the view requests
 * the class list for the first spinner. Picking a class requests that class's sections, and
 * picking a section posts both ids to fetch the students into a RecyclerView. The rows come from a
 * CustomAdapter whose listener callbacks are all defined here. The two selected ids gate refresh,
 * search and every reload, while studentList keeps the last response and studentFilterList is the
 * list the rows show and the search rebuilds.
 */
package school.myideal.intel.myidealschool.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner

import com.bumptech.glide.Glide

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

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
import school.myideal.intel.myidealschool.model.SpinnnerItemModel
import school.myideal.intel.myidealschool.model.StudentData
import school.myideal.intel.myidealschool.ui.StudentDetailsActivity
import school.myideal.intel.myidealschool.viewHolder.StudentDetailsViewHolder

/**
 * Acts as its own swipe-refresh listener, so pulling the list down calls onRefresh here. Every
 * request goes through ApiConnection.connectPost and reports back through one of five callbacks.
 */
class StudentProfileFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    lateinit var edtSearchStudent: EditText
    lateinit var classSpinner: Spinner
    lateinit var sectionSpinner: Spinner
    /**
     * Stays null until a class response arrives; each response builds a fresh adapter instead of
     * updating the old one.
     */
    var classAdapter: CustomSpinnerAdapter? = null
    var sectionAdapter: CustomSpinnerAdapter? = null
    /**
     * One shared field holds the placeholder entry. Each list build assigns it a new object, so
     * earlier lists keep their own placeholder.
     */
    lateinit var spinnerModel: SpinnnerItemModel
    lateinit var studentParentRecycler: RecyclerView
    lateinit var mSwipeRefreshLayout: SwipeRefreshLayout

    /**
     * Assigned only when a student response arrives, which is why refresh, search and the
     * section-failure path check isInitialized before using it.
     */
    lateinit var adapter: CustomAdapter

    /**
     * Replaced by a new list on each student response and kept unfiltered; the search always
     * filters from this list.
     */
    var studentList = ArrayList<StudentData>()
    /**
     * This exact list object is handed to setStudentDetailAdapter and read by the rows. It is
     * therefore cleared and refilled in place and never reassigned, so the rows keep following it.
     */
    var studentFilterList = ArrayList<StudentData>()

    /**
     * "0" means no real choice yet, because the spinner placeholders carry id "0". Every gate
     * parses these ids with Integer.parseInt, so any id from the server must be an integer string
     * or the parse throws.
     */
    var selectedClassId: String = "0"
    var selectedSectionId: String = "0"
    var spinnerListClass = ArrayList<SpinnnerItemModel>()
    var spinnerListSection = ArrayList<SpinnnerItemModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_student_profile, container, false)
        initViews(view)
        setOnClickListener()
        setListenersToEditTexts()
        return view
    }

    private fun initViews(view: View) {
        edtSearchStudent = view.findViewById<EditText>(R.id.edtSearchStudent)
        studentParentRecycler = view.findViewById<RecyclerView>(R.id.studentParentRecycler)
        classSpinner = view.findViewById<Spinner>(R.id.spinnerClass)
        sectionSpinner = view.findViewById<Spinner>(R.id.spinnerSection)

        val manager = LinearLayoutManager(activity)
        studentParentRecycler.layoutManager = manager
        studentParentRecycler.setHasFixedSize(true)

        mSwipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark, android.R.color.holo_blue_dark)

        // The class list is requested only from here, so if the network is down when the view is
        // created the class spinner gets no adapter, and a later pull-to-refresh does not retry
        // it.
        if (!Utils.isNetworkAvailable(activity!!.applicationContext)) {
            Utils.popToast(activity!!.applicationContext, getString(R.string.internet_not_avail))
        } else {
            getClassListCallApi()
        }
    }

    override fun onRefresh() {
        if (!Utils.isNetworkAvailable(activity!!.applicationContext)) {
            mSwipeRefreshLayout.isRefreshing = false
            Utils.popToast(activity!!.applicationContext, getString(R.string.internet_not_avail))
        } else {
            // Refresh only stops the pull's spinner until a real class and section are picked.
            // Both lists are cleared first, and the shown adapter told so, so the reload does not
            // append onto the old rows. No loader is shown because the swipe indicator already
            // shows progress.
            if (Integer.parseInt(selectedClassId) > 0 && Integer.parseInt(selectedSectionId) > 0) {
                mSwipeRefreshLayout.isRefreshing = true
                studentList.clear()
                studentFilterList.clear()
                if (::adapter.isInitialized) adapter.notifyDataSetChanged()

                getStudentDetailsCallApi(false)
            } else mSwipeRefreshLayout.isRefreshing = false
        }
    }

    private fun setListenersToEditTexts() {
        edtSearchStudent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Filtering runs only once a real class and section are selected and a student
                // list has arrived, so the search box has no effect before then.
                if (Integer.parseInt(selectedClassId) > 0 && Integer.parseInt(selectedSectionId) > 0 && ::adapter.isInitialized) {
                    adapter.listener.filterData(edtSearchStudent.text.toString().trim())
                }
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
    }

    private fun setOnClickListener() {

        classSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {

                // Position 0 is the placeholder with id "0", so choosing it records no class and
                // requests no sections. Any real class id above zero starts a new section request.
                selectedClassId = spinnerListClass[position].id
                if (Integer.parseInt(selectedClassId) > 0) {
                    getSectionListCallApi()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

        sectionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Indexes spinnerListSection, which getSectionListCallApi replaces on every class
                // change, so the position always refers to the list the spinner currently shows.
                selectedSectionId = spinnerListSection[position].id

                if (Integer.parseInt(selectedSectionId) > 0) {
                    // Both lists are emptied before the fetch. The response then replaces
                    // studentList and fills studentFilterList with the new section's students,
                    // without the previous section's students.
                    studentList.clear()
                    studentFilterList.clear()
                    getStudentDetailsCallApi(true)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }
    }

    private fun getClassListCallApi() {
        // A new list with the "Select Class" placeholder first, so the real classes from the
        // response start at position 1.
        spinnerListClass = ArrayList()
        spinnerModel = SpinnnerItemModel()
        spinnerModel.id = "0"
        spinnerModel.name = "----- Select Class -----"
        spinnerListClass.add(spinnerModel)
        val map = HashMap<String, String>()

        val adminData = Constant.getSchoolAdminData(activity!!.applicationContext)
        // The request carries only the school id taken from the stored admin data.
        map.put("schoolId", adminData.id.toString())

        ApiConnection.connectPost(activity!!.applicationContext, "My Ideal School", false, null, ApiCallBack.getClass(map), object : ApiConnection.ConnectListener {
            override fun onResponseSuccess(response: String, headers: Headers, code: Int) {
                // Expects a bare JSON array whose objects each hold "classid" and "classname". A
                // missing key makes getString throw, and that happens inside this callback.
                val jsonArray = JSONArray(response)
                (0..jsonArray.length() - 1)
                        .map {
                            val spinnnerItemModel = SpinnnerItemModel()
                            spinnnerItemModel.id = jsonArray.getJSONObject(it).getString("classid")
                            spinnnerItemModel.name = jsonArray.getJSONObject(it).getString("classname")
                            spinnerListClass.add(spinnnerItemModel)
                        }

                // The placeholder is already in the list, so this check passes even for an empty
                // array, and the spinner then shows only "Select Class".
                if (spinnerListClass.size > 0) {
                    classAdapter = CustomSpinnerAdapter(activity!!.applicationContext, spinnerListClass)
                    classSpinner.adapter = classAdapter
                }
            }

            override fun onResponseFailure(responseData: BaseData, headers: Headers, code: Int) {
                Utils.popToast(activity!!.applicationContext, responseData.message)
            }

            override fun onFailure(headers: Headers) {
                // Returns without a toast when the fragment is no longer attached to an activity.
                Utils.popToast((activity ?: return).applicationContext, getString(R.string.failure))
            }

            override fun onConnectionFailure() {
                Utils.popToast((activity ?: return).applicationContext, getString(R.string.errorCheckNet))
            }

            override fun onException(headers: Headers, code: Int) {

            }
        })
    }


    private fun getSectionListCallApi() {
        // Each class change replaces the section list, shown at once, so sections from the
        // previously chosen class are dropped while the new ones load.
        spinnerListSection = ArrayList()
        spinnerModel = SpinnnerItemModel()
        spinnerModel.id = "0"
        spinnerModel.name = "----- Select Section -----"
        spinnerListSection.add(spinnerModel)
        // The placeholder-only adapter is attached before the request, so the spinner shows just
        // "Select Section" until the reply arrives.
        sectionAdapter = CustomSpinnerAdapter(activity!!.applicationContext, spinnerListSection)
        sectionSpinner.adapter = sectionAdapter

        val map = HashMap<String, String>()
        // Sections are asked for by class id alone. For example, choosing a class with id "3"
        // posts classId=3.
        map.put("classId", selectedClassId)

        ApiConnection.connectPost(activity!!.applicationContext, "My Ideal School", false, null, ApiCallBack.getSection(map), object : ApiConnection.ConnectListener {
            override fun onResponseSuccess(response: String, headers: Headers, code: Int) {
                val jsonArray = JSONArray(response)
                (0..jsonArray.length() - 1)
                        .map {
                            val spinnnerItemModel = SpinnnerItemModel()
                            // Each section's "sectionid" becomes the spinner id that the section
                            // listener later reads as selectedSectionId.
                            spinnnerItemModel.id = jsonArray.getJSONObject(it).getString("sectionid")
                            spinnnerItemModel.name = jsonArray.getJSONObject(it).getString("sectionname")
                            spinnerListSection.add(spinnnerItemModel)
                        }

                if (spinnerListSection.size > 0) {
                    sectionAdapter = CustomSpinnerAdapter(activity!!.applicationContext, spinnerListSection)
                    sectionSpinner.adapter = sectionAdapter
                }
            }

            override fun onResponseFailure(responseData: BaseData, headers: Headers, code: Int) {
                Utils.popToast(activity!!.applicationContext, responseData.message)
                // On a server-side failure the spinner is attached again to the current list,
                // which holds at least the placeholder, so no real section can be picked.
                sectionAdapter = CustomSpinnerAdapter(activity!!.applicationContext, spinnerListSection)
                sectionSpinner.adapter = sectionAdapter
                if (::adapter.isInitialized) adapter.notifyDataSetChanged()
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
     * The loader flag is passed straight to connectPost. Selection and status reloads pass true,
     * while refresh passes false because the swipe indicator already shows progress.
     */
    private fun getStudentDetailsCallApi(loader: Boolean) {
        val map = HashMap<String, String>()
        map.put("classId", selectedClassId)
        // Both ids go in the request. For example, class "3" with section "5" posts classId=3 and
        // sectionId=5.
        map.put("sectionId", selectedSectionId)

        ApiConnection.connectPost(activity!!, "My Ideal School", loader, null, ApiCallBack.getStudenProfile(map), object : ApiConnection.ConnectListener {
            override fun onResponseSuccess(response: String, headers: Headers, code: Int) {
                val gson = GsonBuilder()
                gson.registerTypeAdapter(object : TypeToken<Map<String, Any>>() {

                }.type, MapDeserializerDoubleAsIntFix())

                val listType = object : TypeToken<List<StudentData>>() {

                }.type
                // Parses the body as a JSON array of StudentData and replaces studentList with the
                // result.
                studentList = Gson().fromJson<ArrayList<StudentData>>(response, listType)

                // Every answer, an empty one too, gets its own adapter. The filter list starts as
                // a full copy of the response. filterData later rebuilds it from studentList.
                studentFilterList.addAll(studentList)
                // Creates a new adapter bound to studentFilterList and attaches it to the
                // RecyclerView. The adapter field now points at it, so later search and refresh
                // calls act on these rows.
                setStudentDetailAdapter(studentFilterList)
                // Every callback of this request turns the swipe indicator off, so the spinner
                // stops whichever way the request ends.
                mSwipeRefreshLayout.isRefreshing = false
            }

            override fun onResponseFailure(responseData: BaseData, headers: Headers, code: Int) {
                mSwipeRefreshLayout.isRefreshing = false
                Utils.popToast(activity!!, responseData.message)
            }

            override fun onFailure(headers: Headers) {
                mSwipeRefreshLayout.isRefreshing = false
                Utils.popToast(activity ?: return, getString(R.string.failure))
            }

            override fun onConnectionFailure() {
                mSwipeRefreshLayout.isRefreshing = false
                Utils.popToast(activity ?: return, getString(R.string.errorCheckNet))
            }

            override fun onException(headers: Headers, code: Int) {
                mSwipeRefreshLayout.isRefreshing = false
            }
        })
    }

    /**
     * Called from a row's radio-group listener. It sends the current class and section with the
     * student id and the label of the checked button as the new status.
     */
    internal fun changeStatusCallApi(studentStatus: String, studentId: String) {
        val map = HashMap<String, String>()
        map.put("classId", selectedClassId)
        map.put("sectionId", selectedSectionId)
        map.put("studentId", studentId)
        map.put("status", studentStatus)


        ApiConnection.connectPost(activity!!, "My Ideal School", false, null, ApiCallBack.changeStudentStatus(map), object : ApiConnection.ConnectListener {
            override fun onResponseSuccess(response: String, headers: Headers, code: Int) {
                // The raw response body is shown as the toast text.
                Utils.popToast(activity!!, response)
                if (!Utils.isNetworkAvailable(activity!!.applicationContext)) {
                    Utils.popToast(activity!!.applicationContext, getString(R.string.internet_not_avail))
                } else {
                    // After a successful change the whole section is fetched again, so the rows
                    // show the status the server now holds instead of the local radio state.
                    studentList.clear()
                    studentFilterList.clear()
                    getStudentDetailsCallApi(true)
                }
            }

            override fun onResponseFailure(responseData: BaseData, headers: Headers, code: Int) {
                Utils.popToast(activity!!, responseData.message)
            }

            override fun onFailure(headers: Headers) {
                Utils.popToast(activity ?: return, getString(R.string.failure))
            }

            override fun onConnectionFailure() {
                Utils.popToast(activity ?: return, getString(R.string.errorCheckNet))
            }

            override fun onException(headers: Headers, code: Int) {

            }
        })
    }

    private fun setStudentDetailAdapter(studentDataList: ArrayList<StudentData>) {
        // Every callback below reads fragment state directly. The rows read the list passed in,
        // and the search writes studentFilterList, which is that same list object.
        adapter = CustomAdapter(object : CustomAdapter.AdapterListener {
            override fun getItemViewType(position: Int): Int {
                return 0
            }

            // Keeps students whose name or roll number contains the search text
            override fun filterData(text: String) {
                // Comparison ignores case on both sides. For example, the text "ra" keeps a
                // student named "Rahul" and also one with roll number "RA12". Empty text, which
                // the trim in the watcher also produces for all-space input, puts back every
                // student from studentList.
                if (!text.equals("")) {
                    studentFilterList.clear()
                    for (result in studentList) {
                        if (result.studentname.toLowerCase().contains(text.toLowerCase())) {
                            studentFilterList.add(result)
                        } else if (result.roleno.toLowerCase().contains(text.toLowerCase())) {
                            studentFilterList.add(result)
                        }
                    }
                    // Notifies the adapter instance that called this, which the field points to
                    // because setStudentDetailAdapter assigns the field before filtering can run.
                    adapter.notifyDataSetChanged()
                } else {
                    studentFilterList.clear()
                    studentFilterList.addAll(studentList)
                    adapter.notifyDataSetChanged()
                }

            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.student_profile_details, parent, false)
                return StudentDetailsViewHolder(view)
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val genericViewHolder = holder as StudentDetailsViewHolder
                // Indexes the filtered list, so positions follow the current search result rather
                // than the full response.
                val model = studentDataList[position]

                genericViewHolder.txtStudentName.text = model.studentname
                // For example, class "5" and section "A" are shown as "Class : 5 / Section : A".
                genericViewHolder.txtStudentClass.text = "Class : " + model.classname + " / Section : " + model.sectionname
                genericViewHolder.txtStudnentRoll.text = "Roll No : " + model.roleno

                // The image URL is the admin image base, then "student/", then the photo name. The
                // user drawable shows until the image loads and stays if loading fails.
                Glide.with(activity!!.applicationContext).load(Constant.SchoolAdminImageURL + "student/" + model.photo)
                        .centerCrop()
                        .placeholder(R.drawable.user)
                        .into(genericViewHolder.imgStudent)

                // Matching ignores case. A status other than Active or Inactive leaves both
                // buttons as the recycled holder had them. The previous row's listener is taken
                // off first, so checking a button here sends no status change.
                genericViewHolder.rgStudentStatus.setOnCheckedChangeListener(null)
                if (model.status.equals("Active", ignoreCase = true)) {
                    genericViewHolder.rdbActive.isChecked = true
                } else if (model.status.equals("Inactive", ignoreCase = true)) {
                    genericViewHolder.rdbDeActive.isChecked = true
                }

                genericViewHolder.rgStudentStatus.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                        // Looks up the checked button by id in the fragment's root view. Its
                        // label, "Active" or the other button's text, is the status string sent to
                        // the server.
                        val radioButton = view!!.findViewById<RadioButton>(checkedId)

                        if (!Utils.isNetworkAvailable(activity!!.applicationContext)) {
                            Utils.popToast(activity!!.applicationContext, getString(R.string.internet_not_avail))
                        } else {
                            // Converting the id to Int and back gives it a plain integer form, so
                            // "007" is sent as "7". An id that is not an integer throws
                            // NumberFormatException here.
                            changeStatusCallApi(radioButton.text.toString(), model.studentid.toInt().toString())
                        }
                    }
                })

                genericViewHolder.linerDetailsItem.setOnClickListener {
                    val intent = Intent(activity, StudentDetailsActivity::class.java)
                    // The whole row model is serialized to JSON under the "studentData" extra, so
                    // StudentDetailsActivity gets the student without another request.
                    intent.putExtra("studentData", Gson().toJson(model))
                    startActivity(intent)
                }
            }

            override fun getItemCount(): Int {
                // The count comes from the filtered list, so it shrinks and grows with the search.
                return studentDataList.size
            }
        })
        studentParentRecycler.adapter = adapter
    }

}
