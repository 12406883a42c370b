/*
 * Serves the share posts to a ViewPager, one inflated page each. instantiateItem adds the page to
 * the container and returns the view itself as the page's key, so isViewFromObject matches by
 * identity and destroyItem removes that same view.
 */
package com.dorvetia.dorvetia2.business.views.share

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.dorvetia.dorvetia2.R
import com.squareup.picasso.Picasso
import com.parse.ParseObject

// One page per post: its image, square like the captured area around the pager.
class SharePagerAdapter(private val items: List<ParseObject>) : PagerAdapter() {

    override fun getCount(): Int = items.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = LayoutInflater.from(container.context).inflate(R.layout.page_business_share, container, false)
        // Each page loads its post's image file by URL, with the placeholder shown until the image
        // arrives.
        Picasso.get().load(items[position].getParseFile("image")?.url)
            .placeholder(R.drawable.placeholder)
            .into(page.findViewById<ImageView>(R.id.imageViewShare))
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
