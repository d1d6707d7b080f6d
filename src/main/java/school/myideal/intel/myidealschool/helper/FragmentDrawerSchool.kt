/*
 * Fills a RecyclerView with string-array labels and reports taps to a FragmentDrawerListener.
 * onCreateView builds the list first, then setUp must follow: it picks the label array, ties an
 * ActionBarDrawerToggle to the drawer and toolbar, and installs a CustomAdapter whose listener
 * reads the labels field. The drawer layout and the listener are kept in fields and read only when
 * a row is tapped, so setDrawerListener may come before or after setUp.
 */
package school.myideal.intel.myidealschool.helper

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import school.myideal.intel.myidealschool.R
import school.myideal.intel.myidealschool.adapter.CustomAdapter

/**
 * The navigation drawer of both home screens. It lists the labels of the home screen it is set up
 * in (the parent's when declared as fragment_navigation_drawer_parent, else the school admin's),
 * and a tap hands the row's position to the listener and closes the drawer.
 */
class FragmentDrawerSchool : Fragment() {

    private var drawerListener: FragmentDrawerListener? = null
    private var mDrawerLayout: DrawerLayout? = null
    private var labels: Array<String> = arrayOf()
    /**
     * setUp touches this, so calling setUp before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    lateinit var drawerList: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false)
        drawerList = view.findViewById(R.id.drawerList)
        drawerList.layoutManager = LinearLayoutManager(activity)
        return view
    }

    fun setDrawerListener(listener: FragmentDrawerListener) {
        drawerListener = listener
    }

    fun setUp(fragmentId: Int, drawerLayout: DrawerLayout, toolbar: Toolbar?) {
        mDrawerLayout = drawerLayout
        // resources needs the fragment attached to an activity, or it throws
        // IllegalStateException.
        labels = resources.getStringArray(if (fragmentId == R.id.fragment_navigation_drawer_parent)
            R.array.nav_drawer_labels_parent else R.array.nav_drawer_labels_school)
        val toggle = ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close)
        drawerLayout.addDrawerListener(toggle)
        // syncState sets the toggle's icon to match the drawer's current open or closed state.
        toggle.syncState()
        drawerList.adapter = CustomAdapter(object : CustomAdapter.AdapterListener {
            override fun getItemViewType(position: Int): Int {
                // A single row type, so viewType is always 0 in onCreateViewHolder.
                return 0
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
                        .inflate(R.layout.nav_drawer_row, parent, false)) {}
            }

            override fun getItemCount(): Int {
                return labels.size
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                (holder.itemView as TextView).text = labels[position]
                holder.itemView.setOnClickListener {
                    // adapterPosition is read at tap time instead of capturing position, so a
                    // rebound holder reports its current row.
                    drawerListener?.onDrawerItemSelected(it, holder.adapterPosition)
                    mDrawerLayout?.closeDrawer(GravityCompat.START)
                }
            }

            // The labels are fixed, so filtering does nothing here.
            override fun filterData(text: String) {}
        })
    }

    interface FragmentDrawerListener {
        fun onDrawerItemSelected(view: View?, position: Int)
    }
}
