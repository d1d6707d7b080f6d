/*
 * Runs the school-admin home screen, built around a navigation drawer. On creation it sets up the
 * toolbar, hands the drawer fragment its layout and this activity as listener, fills the header
 * from Constant's stored admin data, and shows page 0. Each drawer pick returns through
 * onDrawerItemSelected into displayView. That either swaps a fragment into the body container and
 * retitles the toolbar, starts another activity, or opens the logout prompt. Logout clears the
 * stored admin data, opens LoginActivity and ends this screen, while Back closes an open drawer
 * before leaving.
 */
package school.myideal.intel.myidealschool.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView

import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

import school.myideal.intel.myidealschool.R
import school.myideal.intel.myidealschool.constant.Constant
import school.myideal.intel.myidealschool.fragment.SchoolHomeWorkFragment
import school.myideal.intel.myidealschool.fragment.StudentProfileFragment
import school.myideal.intel.myidealschool.helper.FragmentDrawerSchool

class SchoolHomeActivity : AppCompatActivity(), View.OnClickListener, FragmentDrawerSchool.FragmentDrawerListener {

    /**
     * Found by id in initViews and given this activity as its listener, which is the only route by
     * which drawer selections reach displayView.
     */
    private var drawerFragment: FragmentDrawerSchool? = null
    /**
     * Must be assigned and passed to setSupportActionBar before displayView runs, because
     * displayView dereferences supportActionBar with !!.
     */
    var toolbarSchoolHome: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_school_home)

        initViews()
    }

    private fun initViews() {
        toolbarSchoolHome = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbarSchoolHome)
        // A tap on the toolbar's navigation button ends this activity.
        toolbarSchoolHome!!.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        // The layout must contain this fragment: casting a null lookup to the non-null type
        // throws.
        drawerFragment = supportFragmentManager.findFragmentById(R.id.fragment_navigation_drawer_school) as FragmentDrawerSchool
        drawerFragment!!.setUp(R.id.fragment_navigation_drawer_school, findViewById<DrawerLayout>(R.id.drawer_layout_school), toolbarSchoolHome)
        drawerFragment!!.setDrawerListener(this)

        // Each header field calls Constant.getSchoolAdminData again rather than keeping one
        // result.
        findViewById<TextView>(R.id.txtSchoolName).text = Constant.getSchoolAdminData(this@SchoolHomeActivity).getSchoolname()
        findViewById<TextView>(R.id.txtSchoolPhone).text = Constant.getSchoolAdminData(this@SchoolHomeActivity).getMobileno()
        // The logo URL is the image base, then "schooladmin/", then the stored logo name; the app
        // icon shows until the image loads.
        Glide.with(this@SchoolHomeActivity)
                .load(Constant.SchoolAdminImageURL + "schooladmin/" + Constant.getSchoolAdminData(this@SchoolHomeActivity).getSchoollogo())
                .centerCrop()
                .placeholder(R.drawable.app_icon)
                .into(findViewById<CircleImageView>(R.id.imgSchoolLogo))

        // Opens on the homework page, the same result as choosing drawer item 0.
        displayView(0)
    }

    /**
     * The clicked view is ignored; only the position decides what is shown.
     */
    override fun onDrawerItemSelected(view: View?, position: Int) {
        displayView(position)
    }

    /**
     * Positions 0 to 2 build a fragment, and items 1 and 2 both use StudentProfileFragment,
     * differing only in title. For example, position 3 starts AnnouncementActivity and leaves
     * fragment null, so no transaction runs and the title stays. Position 4, or any unlisted
     * value, does nothing.
     */
    private fun displayView(position: Int) {
        var fragment: Fragment? = null
        var title = getString(R.string.app_name)
        when (position) {
            0 -> {
                fragment = SchoolHomeWorkFragment()
                title = getString(R.string._homeWork)
            }
            1 -> {
                fragment = StudentProfileFragment()
                title = getString(R.string.nav_title_classes)
            }

            2 -> {
                fragment = StudentProfileFragment()
                title = getString(R.string.nav_title_students)
            }
            3 -> startActivity(Intent(this@SchoolHomeActivity, AnnouncementActivity::class.java))

            5 -> startActivity(Intent(this@SchoolHomeActivity, PaymentActivity::class.java))

            6 -> {
                logoutDialog()
            }

        }

        // replace drops whatever page was in the container, and no back-stack entry is added, so
        // Back never returns to an earlier drawer page.
        if (fragment != null) {
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.container_body_school, fragment)
            fragmentTransaction.commit()
            // set the toolbar title
            supportActionBar!!.setTitle(title)
        }
    }

    override fun onClick(view: View) {
        when (view.id) {

        }
    }

    /**
     * Not cancelable, so only the two buttons close it. On ok, the stored admin data is cleared
     * before LoginActivity starts, and finish removes this screen so Back cannot reach it
     * afterwards.
     */
    private fun logoutDialog() {
        AlertDialog.Builder(this@SchoolHomeActivity)
                .setTitle("Alert")
                .setMessage("Do you want to Logout")
                .setCancelable(false)
                .setPositiveButton("ok", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        dialog.dismiss()
                        Constant.clearSchoolAdminData(this@SchoolHomeActivity)
                        startActivity(Intent(this@SchoolHomeActivity, LoginActivity::class.java))
                        finish()
                    }
                })
                .setNegativeButton("cancel", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        dialog.dismiss()
                    }
                })
                .show()
    }

    /**
     * The first Back press only closes an open drawer; default handling runs only when the drawer
     * is already closed.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout_school)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

}
