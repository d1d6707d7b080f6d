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
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        val student = Gson().fromJson(intent.getStringExtra("studentData"), StudentData::class.java)
        (findViewById(R.id.txtDetailName) as TextView).text = student.studentname
        (findViewById(R.id.txtDetailClass) as TextView).text = "Class : " + student.classname
        (findViewById(R.id.txtDetailSection) as TextView).text = "Section : " + student.sectionname
        (findViewById(R.id.txtDetailRoll) as TextView).text = "Roll No : " + student.roleno
        (findViewById(R.id.txtDetailStatus) as TextView).text = "Status : " + student.status
        Glide.with(this)
                .load(Constant.SchoolAdminImageURL + "student/" + student.photo)
                .centerCrop()
                .placeholder(R.drawable.user)
                .into(findViewById(R.id.imgDetailPhoto) as ImageView)
    }
}
