package com.dorvetia.dorvetia2.utils.customviews

import android.content.Context
import android.database.DataSetObserver
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose pages run right to left when the app is in a right-to-left language, so
 * swiping matches the mirrored tabs: the first page sits on the right.
 *
 * Inside, the pages are laid out in reverse. Outside, positions stay logical: getAdapter returns
 * the adapter that was set, and current items, page-change and adapter-change callbacks all use the
 * adapter's own positions, which is what TabLayout.setupWithViewPager expects.
 */
class RtlViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    private var logicalAdapter: PagerAdapter? = null
    private val pageListeners = HashMap<ViewPager.OnPageChangeListener, ViewPager.OnPageChangeListener>()
    private val adapterListeners = HashMap<ViewPager.OnAdapterChangeListener, ViewPager.OnAdapterChangeListener>()

    // Set while ViewPager moves pages itself (keys, accessibility); its positions are already
    // internal ones.
    private var internalMove = false

    // The app language sets the configuration's direction (LocaleContextWrapper), which is known
    // before the view is attached.
    private val isRtl: Boolean
        get() = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

    private val reversed: Boolean
        get() = isRtl && logicalAdapter != null

    private fun flip(position: Int): Int = (logicalAdapter?.count ?: 0) - 1 - position

    override fun setAdapter(adapter: PagerAdapter?) {
        logicalAdapter = adapter
        if (adapter != null && isRtl) {
            super.setAdapter(ReversedAdapter(adapter))
            // Start on the first page, which is the last one inside.
            super.setCurrentItem(flip(0), false)
        } else {
            super.setAdapter(adapter)
        }
    }

    override fun getAdapter(): PagerAdapter? = logicalAdapter

    override fun getCurrentItem(): Int = if (reversed) flip(super.getCurrentItem()) else super.getCurrentItem()

    override fun setCurrentItem(item: Int) {
        super.setCurrentItem(if (reversed && !internalMove) flip(item) else item)
    }

    override fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        super.setCurrentItem(if (reversed && !internalMove) flip(item) else item, smoothScroll)
    }

    override fun executeKeyEvent(event: KeyEvent): Boolean = moveInternally { super.executeKeyEvent(event) }

    override fun arrowScroll(direction: Int): Boolean = moveInternally { super.arrowScroll(direction) }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean =
        moveInternally { super.performAccessibilityAction(action, arguments) }

    private fun moveInternally(move: () -> Boolean): Boolean {
        val outer = internalMove
        internalMove = true
        try {
            return move()
        } finally {
            internalMove = outer
        }
    }

    override fun addOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        val wrapper = LogicalPageListener(listener)
        pageListeners[listener] = wrapper
        super.addOnPageChangeListener(wrapper)
    }

    override fun removeOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        pageListeners.remove(listener)?.let { super.removeOnPageChangeListener(it) }
    }

    override fun addOnAdapterChangeListener(listener: ViewPager.OnAdapterChangeListener) {
        val wrapper = ViewPager.OnAdapterChangeListener { viewPager, oldAdapter, newAdapter ->
            listener.onAdapterChanged(viewPager, logicalOf(oldAdapter), logicalOf(newAdapter))
        }
        adapterListeners[listener] = wrapper
        super.addOnAdapterChangeListener(wrapper)
    }

    override fun removeOnAdapterChangeListener(listener: ViewPager.OnAdapterChangeListener) {
        adapterListeners.remove(listener)?.let { super.removeOnAdapterChangeListener(it) }
    }

    private fun logicalOf(adapter: PagerAdapter?): PagerAdapter? = (adapter as? ReversedAdapter)?.adapter ?: adapter

    /**
     * Reports internal positions as the adapter's own ones.
     */
    private inner class LogicalPageListener(private val listener: ViewPager.OnPageChangeListener) : ViewPager.OnPageChangeListener {

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            if (!reversed) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels)
            } else if (positionOffset == 0f) {
                listener.onPageScrolled(flip(position), 0f, 0)
            } else {
                // Between internal pages p and p+1 is between logical pages flip(p)-1 and flip(p).
                val offset = 1f - positionOffset
                listener.onPageScrolled(flip(position) - 1, offset, (offset * width).toInt())
            }
        }

        override fun onPageSelected(position: Int) {
            listener.onPageSelected(if (reversed) flip(position) else position)
        }

        override fun onPageScrollStateChanged(state: Int) {
            listener.onPageScrollStateChanged(state)
        }
    }

    /**
     * The adapter that was set, with its positions in reverse order.
     */
    private class ReversedAdapter(val adapter: PagerAdapter) : PagerAdapter() {

        init {
            adapter.registerDataSetObserver(object : DataSetObserver() {
                override fun onChanged() {
                    notifyDataSetChanged()
                }
            })
        }

        private fun flip(position: Int): Int = adapter.count - 1 - position

        override fun getCount(): Int = adapter.count

        override fun isViewFromObject(view: View, `object`: Any): Boolean = adapter.isViewFromObject(view, `object`)

        override fun instantiateItem(container: ViewGroup, position: Int): Any = adapter.instantiateItem(container, flip(position))

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            adapter.destroyItem(container, flip(position), `object`)
        }

        override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
            adapter.setPrimaryItem(container, flip(position), `object`)
        }

        override fun startUpdate(container: ViewGroup) {
            adapter.startUpdate(container)
        }

        override fun finishUpdate(container: ViewGroup) {
            adapter.finishUpdate(container)
        }

        override fun getItemPosition(`object`: Any): Int {
            val position = adapter.getItemPosition(`object`)
            return if (position >= 0) flip(position) else position
        }

        override fun getPageTitle(position: Int): CharSequence? = adapter.getPageTitle(flip(position))

        override fun getPageWidth(position: Int): Float = adapter.getPageWidth(flip(position))

        override fun saveState(): Parcelable? = adapter.saveState()

        override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
            adapter.restoreState(state, loader)
        }
    }
}
