/*
 * Loads the school's classes into one spinner, then the chosen class's sections into a second, and
 * collects a title and a picked document before sending everything as multipart parts. Both
 * spinners start from a prompt row with id "0", and selectedClassId and selectedSectionId hold "0"
 * until a real row is chosen, which validate rejects. loadSpinner is shared by both spinners and
 * appends the server's rows to the list it is given, so that list must be the same object the
 * selection listener indexes.
 */
package school.myideal.intel.myidealschool.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView

import java.util.HashMap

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

/**
 * The admin picks a class, a section, a title and a document, which go to addHomeWork.php as a
 * multipart upload.
 */
class AddHomeworkActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Request code for the document picker, matched in onActivityResult.
     */
    private val DOCUMENT_RESULT = 300
    var spinnerListClass = ArrayList<SpinnnerItemModel>()
    var spinnerListSection = ArrayList<SpinnnerItemModel>()
    /**
     * "0" marks no choice; validate parses these with toInt, so every id stored here must be
     * numeric text.
     */
    var selectedClassId = "0"
    var selectedSectionId = "0"
    /**
     * Set only by a successful pick; it stays null until then, which validate reports.
     */
    var document: MultipartBody.Part? = null
    lateinit var spinnerClass: Spinner
    lateinit var spinnerSection: Spinner
    lateinit var edHomeworkTitle: TextInputEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_homework)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        spinnerClass = findViewById(R.id.spinnerClassAddHomework)
        spinnerSection = findViewById(R.id.spinnerSectionAddHomework)
        edHomeworkTitle = findViewById(R.id.edHomeworkTitle)
        findViewById<Button>(R.id.btnPickDocument).setOnClickListener(this)
        findViewById<Button>(R.id.btnAddHomework).setOnClickListener(this)
        spinnerClass.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                selectedClassId = spinnerListClass[position].id
                // The prompt row has id "0", so picking it leaves the section spinner as it was.
                // Picking a class row with id "4" resets the section list to its prompt, shows it
                // at once, and asks for sections with classId "4".
                if (selectedClassId.toInt() > 0) {
                    // The field is replaced before loadSpinner gets it, so the appended sections
                    // land in the list the section listener reads by position.
                    spinnerListSection = placeholder("----- Select Section -----")
                    spinnerSection.adapter = CustomSpinnerAdapter(this@AddHomeworkActivity, spinnerListSection)
                    loadSpinner(ApiCallBack.getSection(hashMapOf("classId" to selectedClassId)),
                            spinnerListSection, spinnerSection, "sectionid", "sectionname")
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        spinnerSection.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                selectedSectionId = spinnerListSection[position].id
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // Without a network only a toast shows and no class list is requested.
        if (!Utils.isNetworkAvailable(this)) {
            Utils.popToast(this, getString(R.string.internet_not_avail))
        } else {
            // Assigned before the request for the same reason as the section list: the class
            // listener indexes this field.
            spinnerListClass = placeholder("----- Select Class -----")
            loadSpinner(ApiCallBack.getClass(hashMapOf("schoolId" to Constant.getSchoolAdminData(this).id.toString())),
                    spinnerListClass, spinnerClass, "classid", "classname")
        }
    }

    // A new list holding only the "0" prompt row.
    private fun placeholder(name: String): ArrayList<SpinnnerItemModel> {
        // "0" is the id validate treats as nothing chosen.
        val model = SpinnnerItemModel()
        model.id = "0"
        model.name = name
        return arrayListOf(model)
    }

    // Appends the answer's rows to the list and shows it in the spinner.
    private fun loadSpinner(call: retrofit2.Call<BaseData>, list: ArrayList<SpinnnerItemModel>, spinner: Spinner,
                            idKey: String, nameKey: String) {
        ApiConnection.connectPost(this, "My Ideal School", false, null, call, object : ApiConnection.ConnectListener {
            override fun onResponseSuccess(response: String, headers: Headers, code: Int) {
                // The success text must be a JSON array whose objects carry idKey and nameKey;
                // otherwise JSONArray or getString throws, ApiConnection catches it and calls
                // onException, which does nothing here. The answer
                // [{"classid":"4","classname":"V"}] gives the list prompt, then id "4" named "V".
                val rows = JSONArray(response)
                for (i in 0 until rows.length()) {
                    val model = SpinnnerItemModel()
                    model.id = rows.getJSONObject(i).getString(idKey)
                    model.name = rows.getJSONObject(i).getString(nameKey)
                    list.add(model)
                }
                // A new adapter is set each time, but the list object is reused, so the prompt
                // stays at position 0.
                spinner.adapter = CustomSpinnerAdapter(this@AddHomeworkActivity, list)
            }

            override fun onResponseFailure(response: BaseData, headers: Headers, code: Int) {
                Utils.popToast(this@AddHomeworkActivity, response.message)
                // On a failing status the spinner still gets the list, which then holds only the
                // prompt.
                spinner.adapter = CustomSpinnerAdapter(this@AddHomeworkActivity, list)
            }

            // The remaining failures only show a toast; the spinner keeps whatever adapter it had.
            override fun onFailure(headers: Headers) {
                Utils.popToast(this@AddHomeworkActivity, getString(R.string.failure))
            }

            override fun onConnectionFailure() {
                Utils.popToast(this@AddHomeworkActivity, getString(R.string.errorCheckNet))
            }

            override fun onException(headers: Headers, code: Int) {}
        })
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnPickDocument -> startActivityForResult(
                    Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), DOCUMENT_RESULT)
            R.id.btnAddHomework -> {
                // validate shows its own toast, so returning is enough.
                if (!validate()) return
                if (!Utils.isNetworkAvailable(this)) {
                    Utils.popToast(this, getString(R.string.internet_not_avail))
                    return
                }
                addHomeworkCallApi()
            }
        }
    }

    // The picked document is read whole and kept as the "document" part.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled pick or another request code leaves document unchanged, so an earlier pick
        // survives.
        if (requestCode == DOCUMENT_RESULT && resultCode == Activity.RESULT_OK && uri != null) {
            // The whole file is read into memory, and use closes the stream even when reading
            // throws; a null stream from the resolver throws here.
            val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            val name = uri.lastPathSegment ?: "document"
            // The part is named "document"; the resolver's MIME type is used when it knows one,
            // else multipart/form-data.
            document = MultipartBody.Part.createFormData("document", name,
                    RequestBody.create(MediaType.parse(contentResolver.getType(uri) ?: "multipart/form-data"), bytes))
            findViewById<TextView>(R.id.txtDocumentName).text = name
        }
    }

    private fun validate(): Boolean {
        // Checks run in this order and only the first failure is shown: with class "4" and section
        // "0" the toast is lbl_section_not_null, even if the title and document are missing too.
        val message = when {
            selectedClassId.toInt() == 0 -> R.string.lbl_class_not_null
            selectedSectionId.toInt() == 0 -> R.string.lbl_section_not_null
            !ValidateHelper.validateEditText(edHomeworkTitle) -> R.string.lbl_homework_title
            document == null -> R.string.lbl_document_not_null
            else -> return true
        }
        Utils.popToast(this, getString(message))
        return false
    }

    private fun addHomeworkCallApi() {
        // The text fields go as string parts under this media type, in the order title, school id,
        // class id, section id, then the document.
        val type = MediaType.parse("multipart/form-data")
        // validate has already required a document, so document!! holds when this runs from
        // onClick.
        ApiConnection.connectPost(this, "My Ideal School", true, null, ApiCallBack.addHomeWork(
                RequestBody.create(type, edHomeworkTitle.text.toString()),
                RequestBody.create(type, Constant.getSchoolAdminData(this).id.toString()),
                RequestBody.create(type, selectedClassId),
                RequestBody.create(type, selectedSectionId),
                document!!), object : ApiConnection.ConnectListener {
            override fun onResponseSuccess(response: String, headers: Headers, code: Int) {
                // On success the answer's data text becomes the toast and the screen closes; on
                // any failure it stays open so the form can be sent again.
                Utils.popToast(this@AddHomeworkActivity, response)
                finish()
            }

            override fun onResponseFailure(response: BaseData, headers: Headers, code: Int) {
                Utils.popToast(this@AddHomeworkActivity, response.message)
            }

            override fun onFailure(headers: Headers) {
                Utils.popToast(this@AddHomeworkActivity, getString(R.string.failure))
            }

            override fun onConnectionFailure() {
                Utils.popToast(this@AddHomeworkActivity, getString(R.string.errorCheckNet))
            }

            override fun onException(headers: Headers, code: Int) {}
        })
    }
}
