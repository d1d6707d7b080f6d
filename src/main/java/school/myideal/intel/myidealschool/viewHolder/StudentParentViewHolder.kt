/*
 * Holds one row of a RecyclerView list and looks up its container, profile image and three text
 * views once, when the holder is built, so an adapter can fill them on each bind without searching
 * the row again.
 */
package school.myideal.intel.myidealschool.viewHolder

import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import school.myideal.intel.myidealschool.R

class StudentParentViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    lateinit var linerItem: LinearLayout
    lateinit var imgStudentProfile: AppCompatImageView
    lateinit var txtStudentName: TextView
    lateinit var txtClassDetails: TextView
    lateinit var txtStudentRoll: TextView



    /**
     * The row layout must contain every id below, because a missing view would fail the non-null
     * assignment.
     */
    init {
        linerItem = view.findViewById(R.id.linerItem)
        imgStudentProfile = view.findViewById(R.id.imgStudentProfile)
        txtStudentName = view.findViewById(R.id.txtStudentName)
        txtClassDetails = view.findViewById(R.id.txtClassDetails)
        txtStudentRoll = view.findViewById(R.id.txtStudentRoll)
    }
}
