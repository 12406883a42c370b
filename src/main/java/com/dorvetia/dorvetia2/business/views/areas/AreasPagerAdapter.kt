package com.dorvetia.dorvetia2.business.views.areas

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.dorvetia.dorvetia2.DorvetiaApplication
import com.dorvetia.dorvetia2.R
import com.parse.ParseObject

/**
 * Two tabs over the same areas: the areas the company charges extra for (chargesAreas) and the
 * areas it does not serve (blockedAreas).
 */
class AreasPagerAdapter(
    fm: FragmentManager,
    private val listener: AreaListener,
    private val areas: ArrayList<ParseObject>,
    private val chargesAreas: ArrayList<String>,
    private val blockedAreas: ArrayList<String>
) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int = 2

    override fun getItem(position: Int): Fragment =
        AreasFragment.newInstance(position, areas, if (position == AreasFragment.TAB_CHARGED) chargesAreas else blockedAreas)
            .also { it.listener = listener }

    override fun getPageTitle(position: Int): CharSequence =
        DorvetiaApplication.instance.getString(if (position == AreasFragment.TAB_CHARGED) R.string.business_charged_areas else R.string.business_blocked_areas)

    // A rebuilt pager makes new fragments, so each shows the lists it is given.
    override fun getItemPosition(`object`: Any): Int = POSITION_NONE
}
