/*
 * Shows the payment layout under a toolbar that is installed as the action bar with an up arrow.
 */
package school.myideal.intel.myidealschool.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import school.myideal.intel.myidealschool.R

class PaymentActivity : AppCompatActivity() {

    private var mToolbar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        initViews()
    }

    private fun initViews() {
        mToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(mToolbar)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The navigation click calls onBackPressed directly, so the up arrow behaves exactly like
        // the system back action.
        mToolbar!!.setNavigationOnClickListener { onBackPressed() }
    }
}
