/*
 * Feeds a ViewPager with one ImageView page per URL, in list order; Picasso shows the placeholder
 * drawable until each image has loaded.
 */
package com.dorvetia.dorvetia2.views.company.images

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.dorvetia.dorvetia2.R
import com.squareup.picasso.Picasso

/**
 * One full-screen page per image URL.
 */
class ImagePagerAdapter(private val context: Context, private val images: List<String>) : PagerAdapter() {

    override fun getCount(): Int = images.size

    /**
     * The page view itself is the key that instantiateItem returns, so matching is by identity and
     * destroyItem can cast the key back to a View to remove it.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Inflated without attaching, because the page is added to the container two lines below.
        val page = LayoutInflater.from(context).inflate(R.layout.item_image_slider_page, container, false) as ImageView
        Picasso.get().load(images[position]).placeholder(R.drawable.placeholder).into(page)
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
