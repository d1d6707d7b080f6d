/*
 * Glide loads the URL from the intent into the single ImageView of the layout, with the app icon
 * standing in while the image loads.
 */
package school.myideal.intel.myidealschool.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView

import com.bumptech.glide.Glide

import school.myideal.intel.myidealschool.R

/**
 * Shows the image at the "imageUrl" extra, filling the screen.
 */
class FullScreenImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_screen_image)
        // Glide.with(this) ties the load to this activity's lifecycle, so the request stops when
        // the activity is destroyed.
        Glide.with(this)
                .load(intent.getStringExtra("imageUrl"))
                .placeholder(R.drawable.app_icon)
                .into(findViewById<ImageView>(R.id.imgFullScreen))
    }
}
