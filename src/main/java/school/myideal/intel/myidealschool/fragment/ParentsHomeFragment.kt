/*
 * Hosts three tabs, homework, announcements and notices, in a ViewPager tied to a TabLayout.
 * initViews gives the pager its adapter before calling setupWithViewPager, so the tabs are built
 * from the adapter's page titles. ViewPagerAdapter keeps fragments and titles in two parallel
 * lists, filled together by addFragment and read by the same position.
 */
package school.myideal.intel.myidealschool.fragment

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import school.myideal.intel.myidealschool.R

class ParentsHomeFragment : Fragment() {

    private var viewPager: ViewPager? = null
    private var tabLayout: TabLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_parents_home, container, false)
        initViews(view)
        return view
    }

    private fun initViews(view: View) {
        viewPager = view.findViewById(R.id.viewpager)
        setupViewPager(viewPager!!)

        tabLayout = view.findViewById(R.id.tabs)
        tabLayout!!.setupWithViewPager(viewPager)
    }

    private fun setupViewPager(viewPager: ViewPager) {
        // The child fragment manager is used because the pages are fragments nested inside this
        // fragment.
        val adapter = ViewPagerAdapter(childFragmentManager)
        adapter.addFragment(ParentsHomeWorkFragment(), getString(R.string._homeWork))
        adapter.addFragment(AnnouncementFragment(), getString(R.string.nav_title_announcement))
        // The order of these calls fixes the tab positions: homework at 0, announcements at 1,
        // notices at 2.
        adapter.addFragment(NoticeFragment(), getString(R.string._notice))
        viewPager.adapter = adapter
    }

    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        /**
         * Both lists always have the same length, since only addFragment adds to them; getCount
         * reads the fragment list alone.
         */
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            // This returns the instance created in setupViewPager. FragmentPagerAdapter asks for
            // it only when the manager holds no fragment for that position yet.
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }
    }
}
