/*
 * Caches the avatar image and the name, message and date text views of one comment row, found by
 * id once when RecyclerView creates this holder and reused on every rebind.
 */
package school.myideal.intel.myidealschool.viewHolder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import school.myideal.intel.myidealschool.R

class CommentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    var imgUser: ImageView = view.findViewById(R.id.imgUser)

    var txtUserName: TextView = view.findViewById(R.id.txtUserName)

    var txtCommentMessage: TextView = view.findViewById(R.id.txtCommentMessage)

    var txtCommentDate: TextView = view.findViewById(R.id.txtCommentDate)
}
