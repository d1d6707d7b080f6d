/*
 * Caches the four text views of one announcement row, found once by id so each rebind of this
 * RecyclerView holder skips repeated layout lookups.
 */
package school.myideal.intel.myidealschool.viewHolder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import school.myideal.intel.myidealschool.R

public class AnnuncementViewHolder(view : View) :  RecyclerView.ViewHolder(view){
    var txtDate : TextView
    var txtTitle: TextView
    var txtDescription: TextView
    var txtClass:TextView

    /**
     * The inflated row layout must contain all four ids.
     */
    init {
        txtDate = view.findViewById(R.id.txtDate)
        txtTitle = view.findViewById(R.id.txtTitle)
        txtDescription = view.findViewById(R.id.txtDescription)
        txtClass = view.findViewById(R.id.txtClass)
    }
}
