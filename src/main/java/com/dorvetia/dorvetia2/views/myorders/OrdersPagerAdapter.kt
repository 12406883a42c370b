package com.dorvetia.dorvetia2.views.myorders

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * One order list per tab, for the given mode ("customer" or "driver"). The tabs are, in this
 * order: all, confirmed, delivered and cancelled orders; titles holds their labels.
 */
class OrdersPagerAdapter(
    fm: FragmentManager,
    private val titles: List<String>,
    private val mode: String
) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    // The Order status each tab lists; null lists every status.
    private val statuses = listOf(null, "confirmed", "delivered", "canceled")

    override fun getCount(): Int = titles.size

    override fun getItem(position: Int): Fragment = OrderListFragment.newInstance(mode, statuses.getOrNull(position))

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
