/*
 * Holds a row with a label and a nested RecyclerView, both looked up once at construction, so an
 * adapter can set the label and attach an inner list.
 */
package school.myideal.intel.myidealschool.viewHolder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import school.myideal.intel.myidealschool.R

class StudentViewHolder(view: View) : RecyclerView.ViewHolder(view){
    lateinit var txtLabel: TextView
    lateinit var studentClassRecycler : RecyclerView

    init {
        txtLabel = view.findViewById(R.id.txtLabelClass)
        studentClassRecycler = view.findViewById(R.id.studentClassRecycler)

    }
}
