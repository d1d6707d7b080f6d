/*
 * Caches every view of one homework row: like and comment icons, author avatar and name, date,
 * title, like and comment counts, the homework image and a comment area. All are found by id once
 * per holder, so rebinding skips layout searches.
 */
package school.myideal.intel.myidealschool.viewHolder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import school.myideal.intel.myidealschool.R

class HomeWorkViewHolder( view: View) : RecyclerView.ViewHolder(view){
    var likesImageView: ImageView = view.findViewById(R.id.likesImageView)

    var commentImageView: ImageView = view.findViewById(R.id.commentImageView)

    var imgUser: ImageView = view.findViewById(R.id.imgUser)

    var txtUserName: TextView = view.findViewById(R.id.txtUserName)
   var txtHomeWorkDate: TextView = view.findViewById(R.id.txtHomeWorkDate)
    var txtHomeWorkTitle: TextView = view.findViewById(R.id.txtHomeWorkTitle)
    var txtTotalLike: TextView = view.findViewById(R.id.txtTotalLike)
    var txtTotalComent: TextView = view.findViewById(R.id.txtTotalComent)
    /**
     * The property name differs from the layout id it is read from, imgHomeworkParent.
     */
    var imgHomework:ImageView = view.findViewById(R.id.imgHomeworkParent)
    var commentList:LinearLayout = view.findViewById(R.id.commentList)
    /**
     * These hold one comment's author and text, kept apart from the commentList container above.
     */
    var txtCommentUserName: TextView = view.findViewById(R.id.txtCommentUserName)
    var txtComment: TextView = view.findViewById(R.id.txtComment)
}
