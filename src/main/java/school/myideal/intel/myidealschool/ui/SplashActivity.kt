/*
 * Fades in the splash layout and, after Constant.SPLASH_TIME_OUT milliseconds, opens
 * WelcomeActivity and finishes itself, so Back never returns to the splash.
 */
package school.myideal.intel.myidealschool.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.animation.AnimationUtils
import android.widget.LinearLayout

import school.myideal.intel.myidealschool.R
import school.myideal.intel.myidealschool.constant.Constant

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        continueRoutine()
    }

    private fun continueRoutine() {
        val animSplash = AnimationUtils.loadAnimation(this@SplashActivity, R.anim.fade_in)
        findViewById<LinearLayout>(R.id.lineaSplash).animation = animSplash
        // Handler() with no argument binds to the calling thread's looper, here the main thread,
        // so run starts the next activity on the UI thread.
        Handler().postDelayed(object : Runnable{
            override fun run() {
                startActivity(Intent(this@SplashActivity,WelcomeActivity::class.java))
                finish()
            }

        },Constant.SPLASH_TIME_OUT)
    }
}
