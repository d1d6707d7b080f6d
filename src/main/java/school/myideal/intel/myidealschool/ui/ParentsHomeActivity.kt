/*
 * Sets up the shared drawer fragment with the parent label set, listens for its taps, and turns
 * each tapped position into either a content fragment or an action. displayView is the single
 * entry point, used for the first screen in onCreate and for every tap. It indexes
 * nav_drawer_labels_parent by the same position for the toolbar title, so that array's order must
 * match its when branches.
 */
package school.myideal.intel.myidealschool.ui

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View

import school.myideal.intel.myidealschool.R
import school.myideal.intel.myidealschool.constant.Constant
import school.myideal.intel.myidealschool.fragment.ParentsHomeFragment
import school.myideal.intel.myidealschool.helper.FragmentDrawerSchool

/**
 * Home screen for a logged-in parent. Drawer positions: 0 Home, 1 My students, 2 Add student,
 * 3 Events, 4 Help swap the content; 5 opens Change password and 6 asks to log out.
 */
class ParentsHomeActivity : AppCompatActivity(), FragmentDrawerSchool.FragmentDrawerListener {

    var toolbarParentHome: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parents_home)

        toolbarParentHome = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbarParentHome)
        // The cast needs this id to hold a FragmentDrawerSchool, whose view exists after
        // setContentView, as setUp requires.
        val drawerFragment = supportFragmentManager.findFragmentById(R.id.fragment_navigation_drawer_parent) as FragmentDrawerSchool
        // Passing the parent drawer id makes the fragment show the parent labels, the same array
        // the titles below read.
        drawerFragment.setUp(R.id.fragment_navigation_drawer_parent, findViewById<DrawerLayout>(R.id.drawer_layout_parent), toolbarParentHome)
        drawerFragment.setDrawerListener(this)

        // Shows the home fragment on every create, including after the activity is recreated.
        displayView(0)
    }

    override fun onDrawerItemSelected(view: View?, position: Int) {
        displayView(position)
    }

    private fun displayView(position: Int) {
        val fragment: Fragment? = when (position) {
            0 -> ParentsHomeFragment()
            1 -> MyStudentFragment()
            2 -> AddStudentFragment()
            3 -> EventFragment()
            4 -> HelpFragment()
            else -> null
        }
        // Positions 5 and 6 leave fragment null, so content and title stay as they were; positions
        // above 6 do nothing.
        when (position) {
            5 -> startActivity(Intent(this, ChangePasswordActivity::class.java))
            6 -> logoutDialog()
        }
        if (fragment != null) {
            // replace drops whatever fragment the container held, and nothing is added to the back
            // stack, so back does not step through earlier drawer choices.
            supportFragmentManager.beginTransaction().replace(R.id.container_body_parent, fragment).commit()
            supportActionBar!!.title = resources.getStringArray(R.array.nav_drawer_labels_parent)[position]
        }
    }

    // On ok the stored parent data is cleared and the login screen opens.
    private fun logoutDialog() {
        // setCancelable(false) means only the two buttons close the dialog.
        AlertDialog.Builder(this)
                .setTitle("Alert")
                .setMessage("Do you want to Logout")
                .setCancelable(false)
                .setPositiveButton("ok") { dialog, _ ->
                    dialog.dismiss()
                    // Cleared before the login screen opens, and finish then closes this screen.
                    Constant.clearParentData(this)
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }
                .setNegativeButton("cancel") { dialog, _ -> dialog.dismiss() }
                .show()
    }

    // Back closes an open drawer first.
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout_parent)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }
}
