/*
 * Lets a parent register a student. The form loads the school's classes from the server, loads
 * sections whenever a real class is picked, takes a photo from a camera or gallery app, and posts
 * everything as one multipart request. Control starts in onCreateView, which wires the views
 * before the listeners, asks for camera and storage permissions and fetches the classes. The Add
 * button runs validate, then a confirmation dialog, then addStudentCallApi. Spinner choices are
 * kept as id strings in which "0" marks the placeholder row. The photo flows from the chooser
 * through onActivityResult into selectedImageBitmap and the multipart part imagenPerfil, while
 * picUri names the camera's output file and is saved across recreation.
 */
package school.myideal.intel.myidealschool.ui

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.DatePickerDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.support.design.widget.TextInputEditText
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner

import de.hdodenhof.circleimageview.CircleImageView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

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

class AddStudentFragment : Fragment() {

    var btnAddStudent: Button? = null
    var spinnerStudenetClass: Spinner? = null
    var spinnerStudenetSection: Spinner? = null
    var classAdapter: CustomSpinnerAdapter? = null
    /**
     * Scratch holder reused by each list loader for the placeholder row with id "0" that heads its
     * list.
     */
    lateinit var spinnerModel: SpinnnerItemModel
    var sectionAdapter: CustomSpinnerAdapter? = null
    var imgStudentProfile: ImageView? = null
    /**
     * Camera output file as a file Uri. It is replaced every time the chooser is built and read
     * back when a camera answers with no data.
     */
    internal var picUri: Uri? = null
    /**
     * Filled in onRequestPermissionsResult with each requested permission that is still not
     * granted.
     */
    private val permissionsRejected = ArrayList<String>()
    /**
     * Permissions asked for at startup; requestPermissionCamera appends to this list on each call.
     */
    private val permissions = ArrayList<String>()
    private var permissionsToRequest: ArrayList<String>? = null
    /**
     * Request code that onActivityResult matches to recognise the photo chooser's answer.
     */
    private val IMAGE_RESULT = 200
    /**
     * Request code for the permission request, matched in onRequestPermissionsResult and reused
     * when asking again.
     */
    private val ALL_PERMISSIONS_RESULT = 107
    /**
     * Photo part named "profile" for the upload. It is assigned in the same branch that sets
     * selectedImageBitmap to a decoded bitmap, so once validate's photo check passes, this is
     * initialised.
     */
    lateinit var imagenPerfil: MultipartBody.Part
    lateinit var edStudentDOB: EditText
    /**
     * Holds the chosen date of birth. It starts at the current time and keeps the last pick, so
     * the picker reopens on it.
     */
    lateinit var myCalendar: Calendar
    /**
     * Class id from the class spinner, where "0" is the placeholder row. Ids are parsed with
     * toInt, so the server's class ids must be integer strings or the listener and validate throw.
     */
    var selectedClassId: String = "0"
    /**
     * Section id, following the same rules as selectedClassId.
     */
    var selectedSectionId: String = "0"
    /**
     * Rows behind the class spinner, with the placeholder first, so a spinner position is an index
     * into this list.
     */
    var spinnerListClass: ArrayList<SpinnnerItemModel> = ArrayList()
    var spinnerListSection: ArrayList<SpinnnerItemModel> = ArrayList()

    var disticAdapter: CustomSpinnerAdapter? = null
    var selectedImageBitmap: Bitmap? = null
    private var mToolbar: Toolbar? = null
    var selectedStateId: String = "0"
    var selectedDisticId: String = "0"
    var selectdStateName: String = ""
    var selectedDisticName: String = ""
    var spinnerListState: ArrayList<SpinnnerItemModel> = ArrayList()
    var spinnerListDistic: ArrayList<SpinnnerItemModel> = ArrayList()
    var txtBloodgroup: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.activity_parents_addstudent, container, false)
        // The camera file named before a recreation is the one its answer writes.
        if (savedInstanceState != null) picUri = savedInstanceState.getParcelable("pic_uri")
        // Views must be found first, because both listener setups use the spinner fields and the
        // lateinit edStudentDOB assigned in initViews.
        initViews(view)
        setOnClickListener(view)
        setListenersToEditTexts(view)
        return view
    }

    private fun initViews(view: View) {
        spinnerStudenetSection = view.findViewById(R.id.spinnerStudentSection)
        spinnerStudenetClass = view.findViewById(R.id.spinnerStudenetClass)
        btnAddStudent = view.findViewById(R.id.btnAddStudent)
        imgStudentProfile = view.findViewById<CircleImageView>(R.id.imgStudentProfile)
        edStudentDOB = view.findViewById(R.id.edStudentDOB)
        // The calendar starts at now, which is where the date picker opens the first time.
        myCalendar = Calendar.getInstance()
        // Camera and storage permissions are asked for when the form is built, before any photo is
        // chosen.
        requestPermissionCamera()
        // Without a network the class list is never fetched. The class spinner then gets no
        // adapter, and validate's class check cannot pass until the view is created again.
        if (!Utils.isNetworkAvailable(activity!!)) {
            Utils.popToast(activity!!, getString(R.string.internet_not_avail))

        } else {
            getClassListCallApi()
        }
    }

    private fun setOnClickListener(view: View) {


        // Submission runs in two steps: validate stops at the first bad field, and only a form
        // that passes reaches the confirmation dialog that sends the request.
        btnAddStudent!!.setOnClickListener {
            if (validate(view)) {
                ConFirmDialog()
            }
        }

        imgStudentProfile!!.setOnClickListener {
            // Building the chooser also replaces picUri with a fresh camera file. The answer comes
            // back to onActivityResult under IMAGE_RESULT.
            hideSoftKeyboard()
            startActivityForResult(getPickImageChooserIntent(), IMAGE_RESULT)
        }
        // Date of birth is picked from a calendar dialog
        edStudentDOB.setOnClickListener {
            // The dialog opens on myCalendar's date. The listener writes the pick back into
            // myCalendar, and updateLabel formats it into the field.
            DatePickerDialog(
                activity!!,
                DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    myCalendar.set(Calendar.YEAR, year)
                    myCalendar.set(Calendar.MONTH, monthOfYear)
                    myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                    updateLabel()
                },
                myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)
            ).show()
        }

        // The class listener drives the section load: each pick stores the id and, for a real
        // class, fetches that class's sections.
        spinnerStudenetClass!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>, view: View?,
                position: Int, rowId: Long
            ) {

                // position indexes spinnerListClass, which getClassListCallApi builds together
                // with the adapter, so the two stay in step.
                selectedClassId = spinnerListClass.get(position).getId()
                // The placeholder id "0" loads no sections.
                if (selectedClassId.toInt() > 0) {
                    getSectionListCallApi()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        spinnerStudenetSection!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, rowId: Long) {
                // Index 0 is the placeholder, which leaves selectedSectionId at "0", and validate
                // rejects that.
                selectedSectionId = spinnerListSection.get(position).getId()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

    }

    /**
     * Gives each field live feedback. On every text change it re-runs the check validate uses and
     * shows a red outline icon on failure or a green check on success, at the end of the field.
     * Roll number and pincode get icons here although validate does not check them, so for those
     * two the icon is the only signal.
     */
    private fun setListenersToEditTexts(view: View) {
        view.findViewById<TextInputEditText>(R.id.edStudentName).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // The field is looked up again on each keystroke, from the view captured when the
                // watcher was added.
                val field = view.findViewById<TextInputEditText>(R.id.edStudentName)
                if (!ValidateHelper.validateEditText(field)) {
                    field.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)
                } else {
                    field.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_mark_green, 0)
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
        view.findViewById<TextInputEditText>(R.id.edFatherName).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                val field = view.findViewById<TextInputEditText>(R.id.edFatherName)
                if (!ValidateHelper.validateEditText(field)) {
                    field.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)
                } else {
                    field.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_mark_green, 0)
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
        view.findViewById<TextInputEditText>(R.id.edMotherName).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                val field = view.findViewById<TextInputEditText>(R.id.edMotherName)
                if (!ValidateHelper.validateEditText(field)) {
                    field.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)
                } else {
                    field.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_mark_green, 0)
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
        view.findViewById<TextInputEditText>(R.id.edRoll).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                val field = view.findViewById<TextInputEditText>(R.id.edRoll)
                if (!ValidateHelper.validateEditText(field)) {
                    field.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)
                } else {
                    field.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_mark_green, 0)
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
        view.findViewById<TextInputEditText>(R.id.edAddress).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                val field = view.findViewById<TextInputEditText>(R.id.edAddress)
                if (!ValidateHelper.validateEditText(field)) {
                    field.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)
                } else {
                    field.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_mark_green, 0)
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
        view.findViewById<TextInputEditText>(R.id.edPincode).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                val field = view.findViewById<TextInputEditText>(R.id.edPincode)
                if (!ValidateHelper.validateEditText(field)) {
                    field.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)
                } else {
                    field.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_mark_green, 0)
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
        // updateLabel fills this field through setText, which fires this watcher, so picking a
        // date turns the icon green.
        edStudentDOB.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                if (!ValidateHelper.validateEditText(edStudentDOB)) {
                    edStudentDOB.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_error_outline_red,
                        0
                    )
                } else {
                    edStudentDOB.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_check_mark_green,
                        0
                    )
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
        // The mobile field is checked as a phone number, not only for content.
        view.findViewById<TextInputEditText>(R.id.edMobile).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                val field = view.findViewById<TextInputEditText>(R.id.edMobile)
                if (!ValidateHelper.isValidPhoneNumber(field)) {
                    field.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)
                } else {
                    field.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_mark_green, 0)
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
    }

    /**
     * Checks fields in a fixed order and returns false at the first failure, so only one toast and
     * one red icon show per tap. For example, with an empty father name and no photo, only the
     * father name is flagged. The order is: student, father and mother names, address, mobile,
     * date of birth, photo, class, section.
     */
    fun validate(view: View): Boolean {

        if (!ValidateHelper.validateEditText(view.findViewById(R.id.edStudentName))) {
            Utils.popToast(activity!!, getString(R.string.lbl_student_name_not_null))
            view.findViewById<TextInputEditText>(R.id.edStudentName).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_error_outline_red,
                0
            )
            return false
        }
        if (!ValidateHelper.validateEditText(view.findViewById(R.id.edFatherName))) {
            Utils.popToast(activity!!, getString(R.string.lbl_father_name_not_null))
            view.findViewById<TextInputEditText>(R.id.edFatherName).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_error_outline_red,
                0
            )
            return false
        }
        if (!ValidateHelper.validateEditText(view.findViewById(R.id.edMotherName))) {
            Utils.popToast(activity!!, getString(R.string.lbl_moteher_name_not_null))
            view.findViewById<TextInputEditText>(R.id.edMotherName).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_error_outline_red,
                0
            )
            return false
        }

        if (!ValidateHelper.validateEditText(view.findViewById(R.id.edAddress))) {
            Utils.popToast(activity!!, getString(R.string.lbl_student_address_not_null))
            view.findViewById<TextInputEditText>(R.id.edAddress).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_error_outline_red,
                0
            )
            return false
        }
        if (!ValidateHelper.isValidPhoneNumber(view.findViewById(R.id.edMobile))) {
            Utils.popToast(activity!!, getString(R.string.lbl_student_number_not_null))
            view.findViewById<TextInputEditText>(R.id.edMobile).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_error_outline_red,
                0
            )
            return false
        }
        if (!ValidateHelper.validateEditText(edStudentDOB)) {
            Utils.popToast(activity!!, getString(R.string.lbl_student_dob_not_null))
            edStudentDOB.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_red, 0)
            return false
        }
        // The photo, class and section have no field to mark, only a toast.
        if (selectedImageBitmap == null) {
            Utils.popToast(activity!!, getString(R.string.lbl_student_profile_not_null))
            return false
        }
        // A spinner still on its placeholder row, or never loaded, leaves the id at "0".
        if (selectedClassId.toInt() == 0) {
            Utils.popToast(activity!!, getString(R.string.lbl_class_not_null))
            return false
        }
        if (selectedSectionId.toInt() == 0) {
            Utils.popToast(activity!!, getString(R.string.lbl_section_not_null))
            return false
        }

        return true
    }
    /**
     * Formats with Locale.US so the digits stay ASCII under any device locale. Calendar months
     * count from 0, so a pick with monthOfYear 2 and day 5 shows as 05/03 followed by the year.
     * This text is what the upload sends as dob.
     */
    private fun updateLabel() {
        val myFormat = "dd/MM/yyyy"
        val sdf = SimpleDateFormat(myFormat, Locale.US)
        edStudentDOB.setText(sdf.format(myCalendar.time))
    }
    private fun getStateCallApi() {
        spinnerListState = ArrayList()
        spinnerModel = SpinnnerItemModel()
        spinnerModel.setId("0")
        spinnerModel.setName("----- Select State -----")
        spinnerListState.add(spinnerModel)

        var map = HashMap<String, String>()
        ApiConnection.connectPost(activity!!,
            "My Ideal School", false, null, ApiCallBack.getStateList(map),
            object : ApiConnection.ConnectListener {
                override fun onResponseSuccess(response: String, headers: Headers, code: Int) {
                    val jsonArrayResult = JSONArray(response)
                    val n = jsonArrayResult.length()
                    for (i in 0 until n) {
                        val model = SpinnnerItemModel()
                        model.setId(jsonArrayResult.getJSONObject(i).getString("stateid"))
                        model.setName(jsonArrayResult.getJSONObject(i).getString("statename"))
                        spinnerListState.add(model)
                    }
                    if (spinnerListState.size > 0) {
                        CustomSpinnerAdapter(activity!!, spinnerListState)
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
            }
        )


    }

    private fun getDisticCallApi() {
        spinnerListDistic = ArrayList()
        spinnerModel = SpinnnerItemModel()
        spinnerModel.setId("0")
        spinnerModel.setName("----- Select Disitc -----")
        spinnerListDistic.add(spinnerModel)

        var map = HashMap<String, String>()
        map["stateId"] = selectedStateId

        ApiConnection.connectPost(activity!!,
            "My Ideal School", false, null, ApiCallBack.getDistic(map),
            object : ApiConnection.ConnectListener {
                override fun onResponseSuccess(response: String, headers: Headers, code: Int) {
                    val jsonArrayResult = JSONArray(response)
                    val n = jsonArrayResult.length()
                    for (i in 0 until n) {
                        val model = SpinnnerItemModel()
                        model.setId(jsonArrayResult.getJSONObject(i).getString("districtid"))
                        model.setName(jsonArrayResult.getJSONObject(i).getString("districtname"))
                        spinnerListDistic.add(model)
                    }
                    if (spinnerListDistic.size > 0) {
                        disticAdapter = CustomSpinnerAdapter(activity!!, spinnerListDistic)
                    }
                }

                override fun onResponseFailure(responseData: BaseData, headers: Headers, code: Int) {
                    Utils.popToast(activity!!, responseData.message)
                    disticAdapter =
                        CustomSpinnerAdapter(activity!!, spinnerListDistic)
                    view!!.findViewById<Spinner>(R.id.spinnerSchoolDistic).adapter = disticAdapter
                }

                override fun onFailure(headers: Headers) {
                    Utils.popToast(activity ?: return, getString(R.string.failure))
                }

                override fun onConnectionFailure() {
                    Utils.popToast(activity ?: return, getString(R.string.errorCheckNet))
                }

                override fun onException(headers: Headers, code: Int) {

                }
            }
        )
    }

    /**
     * Builds a fresh list headed by the placeholder, then asks the server for the classes of the
     * parent's school and appends them in response order. Spinner position 1 is therefore the
     * first class returned.
     */
    private fun getClassListCallApi() {
        spinnerListClass = ArrayList()
        spinnerModel = SpinnnerItemModel()
        spinnerModel.setId("0")
        spinnerModel.setName("----- Select Class -----")
        spinnerListClass.add(spinnerModel)

        var map = HashMap<String, String>()
        // schoolId comes from the stored parent profile.
        val parentData = Constant.getParentData(activity!!)
        map["schoolId"] = parentData.school

        ApiConnection.connectPost(activity!!,
            "My Ideal School", false, null, ApiCallBack.getClass(map),
            object : ApiConnection.ConnectListener {
                override fun onResponseSuccess(response: String, headers: Headers, code: Int) {
                    val jsonArrayResult = JSONArray(response)
                    val n = jsonArrayResult.length()
                    // Each element must be an object with classid and classname strings; getString
                    // throws JSONException when a key is absent.
                    for (i in 0 until n) {
                        val model = SpinnnerItemModel()
                        model.setId(jsonArrayResult.getJSONObject(i).getString("classid"))
                        model.setName(jsonArrayResult.getJSONObject(i).getString("classname"))
                        spinnerListClass.add(model)
                    }
                    // The placeholder makes the size at least 1, so every successful response
                    // installs the adapter, even one with an empty array.
                    if (spinnerListClass.size > 0) {
                        classAdapter = CustomSpinnerAdapter(activity!!, spinnerListClass)
                        spinnerStudenetClass!!.adapter = classAdapter
                    }
                }

                // A server error only shows a toast and leaves the spinner as it was, which on
                // first load means with no adapter.
                override fun onResponseFailure(responseData: BaseData, headers: Headers, code: Int) {
                    Utils.popToast(activity!!, responseData.message)

                }

                override fun onFailure(headers: Headers) {
                    // The elvis return quits the callback without a toast when the fragment no
                    // longer has an activity.
                    Utils.popToast(activity ?: return, getString(R.string.failure))
                }

                override fun onConnectionFailure() {
                    Utils.popToast(activity ?: return, getString(R.string.errorCheckNet))
                }

                override fun onException(headers: Headers, code: Int) {

                }
            }
        )


    }

    private fun getSectionListCallApi() {
        // The new list is shown at once, so the previous class's sections go while these load.
        spinnerListSection = ArrayList()
        spinnerModel = SpinnnerItemModel()
        spinnerModel.setId("0")
        spinnerModel.setName("----- Select Section -----")
        spinnerListSection.add(spinnerModel)
        sectionAdapter = CustomSpinnerAdapter(activity!!, spinnerListSection)
        spinnerStudenetSection!!.adapter = sectionAdapter

        var map = HashMap<String, String>()
        // classId is the value the class listener stored just before calling here.
        map["classId"] = selectedClassId

        ApiConnection.connectPost(activity!!,
            "My Ideal School", false, null, ApiCallBack.getSection(map),
            object : ApiConnection.ConnectListener {
                // Success rebuilds the adapter over the placeholder plus the class's sections,
                // replacing the placeholder-only adapter installed above.
                override fun onResponseSuccess(response: String, headers: Headers, code: Int) {
                    val jsonArrayResult = JSONArray(response)
                    val n = jsonArrayResult.length()
                    for (i in 0 until n) {
                        val model = SpinnnerItemModel()
                        model.setId(jsonArrayResult.getJSONObject(i).getString("sectionid"))
                        model.setName(jsonArrayResult.getJSONObject(i).getString("sectionname"))
                        spinnerListSection.add(model)
                    }
                    if (spinnerListSection.size > 0) {
                        sectionAdapter =
                            CustomSpinnerAdapter(activity!!, spinnerListSection)
                        view!!.findViewById<Spinner>(R.id.spinnerStudentSection).adapter =
                            sectionAdapter
                    }
                }

                // On a server error the placeholder-only list is installed again, so the section
                // stays at "0" and validate blocks submission.
                override fun onResponseFailure(responseData: BaseData, headers: Headers, code: Int) {
                    Utils.popToast(activity!!, responseData.message)
                    sectionAdapter =
                        CustomSpinnerAdapter(activity!!, spinnerListSection)
                    view!!.findViewById<Spinner>(R.id.spinnerStudentSection).adapter =
                        sectionAdapter
                }

                override fun onFailure(headers: Headers) {
                    Utils.popToast(activity ?: return, getString(R.string.failure))
                }

                override fun onConnectionFailure() {
                    Utils.popToast(activity ?: return, getString(R.string.errorCheckNet))
                }

                override fun onException(headers: Headers, code: Int) {

                }
            }
        )


    }


    /**
     * Returns a chooser that lists one explicit intent per camera app and per app answering a
     * GET_CONTENT for images, with one of them as the main entry. Building it replaces picUri with
     * a new output file, which getImageFromFilePath reads when a camera answers.
     */
    fun getPickImageChooserIntent(): Intent {


        var outputFileUri: Uri? = getCaptureImageOutputUri()
        picUri = outputFileUri

        val allIntents = ArrayList<Intent>()
        val packageManager = activity!!.packageManager

        // queryIntentActivities with flags 0 returns every activity that resolves the capture
        // action, and each becomes its own entry below.
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val listCam = packageManager.queryIntentActivities(captureIntent, 0)
        for (res in listCam) {
            // Each handler gets its own copy pinned to one component, so the chooser shows one
            // entry per camera app. All of them carry the same output file, as a content Uri that
            // they may write: Android 7 refuses to hand a file:// Uri to another app.
            val intent = Intent(captureIntent)
            intent.component = ComponentName(res.activityInfo.packageName, res.activityInfo.name)
            intent.setPackage(res.activityInfo.packageName)
            if (outputFileUri != null) {
                // The authority, packageName plus ".fileprovider", has to match a FileProvider in
                // the manifest whose paths cover the external files directory, or getUriForFile
                // throws IllegalArgumentException.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity!!,
                        activity!!.packageName + ".fileprovider", File(outputFileUri.path)))
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
            allIntents.add(intent)
        }

        // Gallery entries carry no output file; their answer returns the picked item as the
        // result's data Uri.
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
        galleryIntent.type = "image/*"
        val listGallery = packageManager.queryIntentActivities(galleryIntent, 0)
        for (res in listGallery) {
            val intent = Intent(galleryIntent)
            intent.component = ComponentName(res.activityInfo.packageName, res.activityInfo.name)
            intent.setPackage(res.activityInfo.packageName)
            allIntents.add(intent)
        }

        // Prefer the system document picker as the main chooser entry
        var mainIntent = allIntents[allIntents.size - 1]
        for (intent in allIntents) {
            if (intent.component!!.className == "com.android.documentsui.DocumentsActivity") {
                mainIntent = intent
                break
            }
        }
        // The main entry is taken out so the chooser does not list it twice. The rest go in as
        // initial intents shown beside it.
        allIntents.remove(mainIntent)
        val chooserIntent =
            Intent.createChooser(mainIntent, "Select source")

        chooserIntent.putExtra(
            Intent.EXTRA_INITIAL_INTENTS,
            allIntents.toTypedArray<Parcelable>()
        )

        return chooserIntent
    }

    /**
     * Names a file in the app's external files directory after the current time, down to the
     * minute, with a .png extension; the camera writes there. getExternalFilesDir returns null
     * when external storage is unavailable, and then the camera intents carry no EXTRA_OUTPUT.
     */
    private fun getCaptureImageOutputUri(): Uri? {
        var outputFileUri: Uri? = null
        val getImage = activity!!.getExternalFilesDir("")
        if (getImage != null) {
            outputFileUri = Uri.fromFile(
                File(
                    getImage.path,
                    SimpleDateFormat("yyyyMMddHHmm'.png'").format(Date())
                )
            )
        }
        return outputFileUri
    }

    /**
     * Only an OK answer to IMAGE_RESULT is handled, so a cancel keeps any earlier photo. The path
     * is decoded into selectedImageBitmap, and the profile view shows it turned per its EXIF tag.
     * The file itself, not the turned bitmap, becomes the multipart part named "profile".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == IMAGE_RESULT) {
                val filePath = getImageFilePath(data)
                if (filePath != null) {
                    // A path that is empty or not an image decodes to null. That takes the toast
                    // branch below and clears any earlier photo.
                    selectedImageBitmap = BitmapFactory.decodeFile(filePath)
                    if (selectedImageBitmap != null) {
                        imgStudentProfile!!.setImageBitmap(
                            modifyOrientation(
                                selectedImageBitmap!!,
                                filePath
                            )
                        )
                        val file = File(filePath)
                        // The part's body reads the file's bytes when the request is written, so
                        // the file must still exist at upload time.
                        val requestFile = RequestBody.create(
                            MediaType.parse("multipart/form-data"),
                            file
                        )
                        imagenPerfil = MultipartBody.Part.createFormData(
                            "profile",
                            file.name, requestFile
                        )


                    } else {
                        Utils.popToast(
                            activity!!,
                            "Can't pick picture, please select other option."
                        )
                    }
                }
            }
        }

    }


    /**
     * Turns the chooser's answer into a filesystem path used for decoding, EXIF reading and
     * upload.
     */
    private fun getImageFromFilePath(data: Intent?): String {
        // No returned data means the picture came from the camera
        val isCamera = data == null || data.getData() == null
        val path: String
        if (isCamera) {
            // The camera wrote to the file the chooser named in EXTRA_OUTPUT, kept in picUri.
            path = picUri!!.path
        } else {
            // A gallery or document answer carries the picked item's Uri in its data.
            path = getPathFromURI(data!!.data)
        }

        return path
    }

    /**
     * Entry point used by onActivityResult; it returns the private helper's path unchanged.
     */
    fun getImageFilePath(data: Intent?): String? {
        return getImageFromFilePath(data)
    }

    /**
     * Resolves a content Uri to a path by asking its provider for the MediaStore DATA column of
     * the first row.
     */
    private fun getPathFromURI(contentUri: Uri?): String {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = activity!!.contentResolver.query(contentUri!!, proj, null, null, null)!!
        val column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()

        var path = ""
        // A document Uri has no DATA column: its bytes are copied to a cache file, whose path is
        // used. A null DATA value leaves the path empty, which BitmapFactory then fails to decode.
        if (column_index < 0) {
            // The temp file gets a unique name starting with "profile", and that name becomes the
            // upload's file name.
            val copy = File.createTempFile("profile", ".png", activity!!.cacheDir)
            // use closes both streams, even when the copy throws.
            activity!!.contentResolver.openInputStream(contentUri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
            path = copy.path
        } else if (cursor.getString(column_index) != null) {
            path = cursor.getString(column_index)
        }
        cursor.close()

        return path

    }

    /**
     * Collects the camera and both storage permissions and keeps those not yet granted. On Android
     * 6 and later it asks for them in one request, which is answered in
     * onRequestPermissionsResult. Below Android 6, hasPermission treats every permission as
     * granted, so the list comes back empty.
     */
    private fun requestPermissionCamera() {
        permissions.add(Manifest.permission.CAMERA)
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        permissionsToRequest = findUnAskedPermissions(permissions)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (permissionsToRequest!!.size > 0)
                requestPermissions(
                    permissionsToRequest!!.toTypedArray(),
                    ALL_PERMISSIONS_RESULT
                )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Pairs with the read in onCreateView. The camera app can run while this fragment is torn
        // down, and without this picUri would be null when the answer arrives.
        outState.putParcelable("pic_uri", picUri)
    }

    /**
     * Keeps, in order, each wanted permission not yet granted. With CAMERA granted and both
     * storage permissions denied, it returns the two storage ones.
     */
    private fun findUnAskedPermissions(wanted: ArrayList<String>): ArrayList<String> {
        val result = ArrayList<String>()

        for (perm in wanted) {
            if (!hasPermission(perm)) {
                result.add(perm)
            }
        }

        return result
    }

    /**
     * hasRuntimePermissions is true from API 23 (M) on, the same threshold as the inner check. On
     * earlier versions, where permissions are granted at install, this returns true.
     */
    private fun hasPermission(permission: String): Boolean {
        if (hasRuntimePermissions()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return ActivityCompat.checkSelfPermission(
                    activity!!,
                    permission
                ) == PackageManager.PERMISSION_GRANTED
            }
        }
        return true
    }

    /**
     * Cancel has no listener, so it only dismisses the dialog; the caller's action runs on OK
     * alone.
     */
    private fun showMessageOKCancel(message: String, okListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(activity!!)
            .setMessage(message)
            .setPositiveButton("OK", okListener)
            .setNegativeButton("Cancel", null)
            .create()
            .show()
    }


    private fun hasRuntimePermissions(): Boolean {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {

        // Re-checks every requested permission through hasPermission instead of reading
        // grantResults, and records those still missing in permissionsRejected.
        when (requestCode) {

            ALL_PERMISSIONS_RESULT -> {
                for (perms in permissionsToRequest!!) {
                    if (!hasPermission(perms)) {
                        permissionsRejected.add(perms)
                    }
                }

                if (permissionsRejected.size > 0) {


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The rationale is checked for the first rejected permission only. It is
                        // true when the user denied before without choosing not to be asked again.
                        // In that case, OK asks again for all rejected permissions under the same
                        // request code, which brings the answer back here; otherwise nothing more
                        // happens.
                        if (shouldShowRequestPermissionRationale(permissionsRejected[0])) {
                            showMessageOKCancel("These permissions are mandatory for the application. Please allow access.",
                                DialogInterface.OnClickListener { dialog, which ->
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermissions(
                                            permissionsRejected.toTypedArray(),
                                            ALL_PERMISSIONS_RESULT
                                        )
                                    }
                                })
                            return
                        }
                    }

                }
            }
        }

    }

    private fun getBase64String(bitmap: Bitmap): String {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        val imageBytes = stream.toByteArray()
        return Base64.encodeToString(imageBytes, Base64.NO_WRAP)
    }

    /**
     * Wraps each value as a form-data text part: parent id and school from the stored parent
     * profile, the text fields as typed, the two selected ids, and the date as updateLabel
     * formatted it. This method is reached only through the confirmation dialog after validate's
     * photo check, so imagenPerfil is set when read here.
     */
    private fun addStudentCallApi() {
        val requestBody = MediaType.parse("multipart/form-data")
        val parentData = Constant.getParentData(activity!!)
        val parentid = RequestBody.create(requestBody, parentData.parentid)
        val school = RequestBody.create(requestBody, parentData.school)
        val student_name = RequestBody.create(requestBody, view!!.findViewById<TextInputEditText>(R.id.edStudentName).text.toString())
        val father_name = RequestBody.create(requestBody, view!!.findViewById<TextInputEditText>(R.id.edFatherName).text.toString())
        val mother_name = RequestBody.create(requestBody, view!!.findViewById<TextInputEditText>(R.id.edMotherName).text.toString())
        val classid = RequestBody.create(requestBody, selectedClassId)
        val sectionid = RequestBody.create(requestBody, selectedSectionId)
        val roll_number = RequestBody.create(requestBody, view!!.findViewById<TextInputEditText>(R.id.edRoll).text.toString())
        val address = RequestBody.create(requestBody, view!!.findViewById<TextInputEditText>(R.id.edAddress).text.toString())
        val pincode = RequestBody.create(requestBody, view!!.findViewById<TextInputEditText>(R.id.edPincode).text.toString())
        val mobile_number = RequestBody.create(requestBody, view!!.findViewById<TextInputEditText>(R.id.edMobile).text.toString())
        val dob = RequestBody.create(requestBody, edStudentDOB.text.toString())

        ApiConnection.connectPost(activity!!,
            "My Ideal School", true, null, ApiCallBack.addStudent(parentid, school, student_name, father_name,
                mother_name, classid, sectionid, roll_number, address, pincode, mobile_number,
                dob, imagenPerfil),
            object : ApiConnection.ConnectListener {
                override fun onResponseSuccess(response: String, headers: Headers, code: Int) {
                    // A successful answer is shown as the raw response text, and the form stays
                    // open with its values.
                    Utils.popToast(activity!!, response)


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
            }
        )

    }


    /**
     * Reads the file's EXIF orientation, defaulting to normal when the tag is missing, and maps it
     * to a rotation or mirror of the bitmap. Any other tag, including transpose and transverse,
     * returns the bitmap unchanged. ExifInterface throws IOException when the file cannot be read.
     */
    @Throws(IOException::class)
    fun modifyOrientation(bitmap: Bitmap, image_absolute_path: String): Bitmap {
        val ei = ExifInterface(image_absolute_path)

        val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> return rotate(bitmap, 90f)

            ExifInterface.ORIENTATION_ROTATE_180 -> return rotate(bitmap, 180f)

            ExifInterface.ORIENTATION_ROTATE_270 -> return rotate(bitmap, 270f)

            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> return flip(bitmap, true, false)

            ExifInterface.ORIENTATION_FLIP_VERTICAL -> return flip(bitmap, false, true)

            else -> return bitmap
        }
    }

    /**
     * createBitmap with a matrix returns a new bitmap sized to the turned bounds, so a 400 by 300
     * image turned 90 degrees comes back 300 by 400. The final true filters the pixels.
     */
    fun rotate(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * A scale of -1 on one axis mirrors the image; for example, horizontal true and vertical false
     * scales by (-1, 1). createBitmap places the result back at the origin.
     */
    fun flip(bitmap: Bitmap, horizontal: Boolean, vertical: Boolean): Bitmap {
        val matrix = Matrix()
        matrix.preScale((if (horizontal) -1 else 1).toFloat(), (if (vertical) -1 else 1).toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }


    /**
     * Needs the focused view's window token; with nothing focused it does nothing.
     */
    fun hideSoftKeyboard() {
        if (activity!!.currentFocus != null) {
            val inputMethodManager = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(
                activity!!.currentFocus!!.windowToken, 0
            )
        }
    }

    /**
     * The dialog is not cancelable, so back or an outside tap cannot dismiss it. Only Ok, after a
     * fresh network check, sends the form.
     */
    private fun ConFirmDialog() {
        AlertDialog.Builder(activity!!)
            .setTitle("Alert")
            .setMessage("Once data is submitted , it can't be altered anymore.")
            .setCancelable(false)
            .setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
                if (!Utils.isNetworkAvailable(activity!!)) {

                    Utils.popToast(activity!!, getString(R.string.internet_not_avail))

                } else {
                    addStudentCallApi()

                }

            })
            .setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
            })
            .show()
    }

}
