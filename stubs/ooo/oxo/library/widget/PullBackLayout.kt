// Stand-in for ooo.oxo.library.widget.PullBackLayout (pull-back-layout, not on Maven Central): a
// FrameLayout whose content can be dragged down to dismiss the screen. The drag moves the child
// (ViewDragHelper) and reports onPullStart, onPull(fraction of the height), then on release either
// onPullComplete (dragged past a third of the height, or a sixth with a downward fling; the caller
// closes the screen) or onPullCancel (the child slides back). A gesture that starts on content
// that can still scroll up scrolls that content instead.
package ooo.oxo.library.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.customview.widget.ViewDragHelper
import kotlin.math.max

open class PullBackLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    interface Callback {
        fun onPullStart()
        fun onPull(progress: Float)
        fun onPullCancel()
        fun onPullComplete()
    }

    private var callback: Callback? = null
    private val minimumFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity
    private val dragHelper = ViewDragHelper.create(this, 1f / 8f, DragCallback())
    /** The current gesture began on content that scrolls up: it is left to that content. */
    private var gestureForContent = false

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            gestureForContent = canScrollUp(this, ev.x, ev.y)
        }
        if (gestureForContent) {
            dragHelper.cancel()
            return false
        }
        return dragHelper.shouldInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (gestureForContent) return false
        dragHelper.processTouchEvent(event)
        return true
    }

    override fun computeScroll() {
        if (dragHelper.continueSettling(true)) ViewCompat.postInvalidateOnAnimation(this)
    }

    /** Whether a view under (x, y) of [view]'s own coordinates can scroll its content up. */
    private fun canScrollUp(view: View, x: Float, y: Float): Boolean {
        if (view !== this && view.canScrollVertically(-1)) return true
        if (view is ViewGroup) {
            for (i in view.childCount - 1 downTo 0) {
                val child = view.getChildAt(i)
                if (child.visibility != View.VISIBLE) continue
                val cx = x + view.scrollX - child.left - child.translationX
                val cy = y + view.scrollY - child.top - child.translationY
                if (cx >= 0 && cy >= 0 && cx < child.width && cy < child.height && canScrollUp(child, cx, cy)) return true
            }
        }
        return false
    }

    private inner class DragCallback : ViewDragHelper.Callback() {
        /** Where the dragged child sits when not pulled. */
        private var restLeft = 0
        private var restTop = 0

        override fun tryCaptureView(child: View, pointerId: Int): Boolean {
            if (dragHelper.viewDragState == ViewDragHelper.STATE_IDLE) {
                restLeft = child.left
                restTop = child.top
            }
            return true
        }

        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int) = restLeft

        override fun clampViewPositionVertical(child: View, top: Int, dy: Int) = max(restTop, top)

        override fun getViewVerticalDragRange(child: View) = height

        override fun onViewCaptured(capturedChild: View, activePointerId: Int) {
            callback?.onPullStart()
        }

        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            if (height > 0) callback?.onPull((top - restTop).toFloat() / height)
        }

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            val threshold = if (yvel > minimumFlingVelocity) height / 6 else height / 3
            if (releasedChild.top - restTop > threshold) {
                callback?.onPullComplete()
            } else {
                callback?.onPullCancel()
                dragHelper.settleCapturedViewAt(restLeft, restTop)
                invalidate()
            }
        }
    }
}
