/*
 * Lets the user choose parent login, parent sign-up or school login. One click listener serves all
 * three buttons and starts the matching activity.
 */
package school.myideal.intel.myidealschool.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button

import school.myideal.intel.myidealschool.R

/**
 * The way on from the splash: parent login, parent sign-up or school login.
 */
class WelcomeActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        findViewById<Button>(R.id.btnParentLogin).setOnClickListener(this)
        findViewById<Button>(R.id.btnParentSignUp).setOnClickListener(this)
        findViewById<Button>(R.id.btnSchoolLogin).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        // Any other id does nothing. This activity stays on the back stack, so Back from any of
        // the three screens returns here.
        when (view.id) {
            R.id.btnParentLogin -> startActivity(Intent(this, LoginActivity::class.java))
            R.id.btnParentSignUp -> startActivity(Intent(this, SignUpParentsActivity::class.java))
            R.id.btnSchoolLogin -> startActivity(Intent(this, SchoolLoginActivity::class.java))
        }
    }
}
