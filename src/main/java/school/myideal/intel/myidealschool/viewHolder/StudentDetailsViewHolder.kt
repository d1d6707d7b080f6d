/*
 * Caches the views of one student row: a container layout, a photo, and name, class and roll text
 * views. It also holds a radio group with active and deactivated choices. All are found by id once
 * when the holder is created.
 */
package school.myideal.intel.myidealschool.viewHolder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import school.myideal.intel.myidealschool.R

class StudentDetailsViewHolder(view : View): RecyclerView.ViewHolder(view){

    var linerDetailsItem :LinearLayout= view.findViewById(R.id.linerDetailsItem)


    var imgStudent:ImageView=view.findViewById(R.id.imgStudent)

    var txtStudentName:TextView = view.findViewById(R.id.txtStudentName)

    var txtStudentClass:TextView=view.findViewById(R.id.txtStudentClass)

    var txtStudnentRoll:TextView=view.findViewById(R.id.txtStudnentRoll)

    /**
     * The group is held beside its two buttons, so code can check a button directly or read the
     * group's checked id.
     */
    var rgStudentStatus:RadioGroup=view.findViewById(R.id.rgStudentStatus)

    var rdbActive:RadioButton=view.findViewById(R.id.rdbActive)

    var rdbDeActive:RadioButton=view.findViewById(R.id.rdbDeActive)
}
