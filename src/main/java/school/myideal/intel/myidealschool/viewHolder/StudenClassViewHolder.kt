/*
 * Caches the section label and nested RecyclerView of one class row, so each row can host its own
 * inner list.
 */
package school.myideal.intel.myidealschool.viewHolder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import school.myideal.intel.myidealschool.R

class StudenClassViewHolder(view : View): RecyclerView.ViewHolder(view) {
    /**
     * Both lateinit properties are assigned in init before any use.
     */
    lateinit var txtLabel: TextView

    lateinit var studentSectionRecycler:RecyclerView

    init {
        txtLabel = view.findViewById(R.id.txtLabelSection)
        studentSectionRecycler = view.findViewById(R.id.studentSectionRecycler)
    }
}
