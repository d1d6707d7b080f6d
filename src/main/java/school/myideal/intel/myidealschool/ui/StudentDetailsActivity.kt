/*
 * Shows the details of one student passed in as JSON. The extra is parsed with Gson into
 * StudentData, its fields fill the text views with fixed labels in front, and Glide loads the
 * photo into the image view.
 */
package school.myideal.intel.myidealschool.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.gson.Gson

import school.myideal.intel.myidealschool.R
import school.myideal.intel.myidealschool.constant.Constant
import school.myideal.intel.myidealschool.model.StudentData

/**
 * Shows one student, handed over as Gson JSON in the "studentData" extra.
 */
class StudentDetailsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_student_details)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // setSupportActionBar on the line before installs the toolbar, so supportActionBar is set
        // here. The up arrow then only calls onBackPressed through the navigation listener.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        val student = Gson().fromJson(intent.getStringExtra("studentData"), StudentData::class.java)
        findViewById<TextView>(R.id.txtDetailName).text = student.studentname
        findViewById<TextView>(R.id.txtDetailClass).text = "Class : " + student.classname
        findViewById<TextView>(R.id.txtDetailSection).text = "Section : " + student.sectionname
        findViewById<TextView>(R.id.txtDetailRoll).text = "Roll No : " + student.roleno
        findViewById<TextView>(R.id.txtDetailStatus).text = "Status : " + student.status
        // The photo address is the admin image base URL, then student/, then the file name from
        // the record. The user drawable shows until loading completes, and centerCrop fills the
        // view.
        Glide.with(this)
                .load(Constant.SchoolAdminImageURL + "student/" + student.photo)
                .centerCrop()
                .placeholder(R.drawable.user)
                .into(findViewById<ImageView>(R.id.imgDetailPhoto))
    }
}
