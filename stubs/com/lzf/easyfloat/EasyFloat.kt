/*
 * Stand-in for com.lzf.easyfloat (EasyFloat), which no registry serves: a float view inflated from a
 * layout onto the given activity's window at a gravity and offsets, kept by tag. Dragging moves it and
 * calls drag, then dragEnd on release (after it snaps to the left edge for RESULT_LEFT); dismiss removes it.
 */
package com.lzf.easyfloat

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import com.lzf.easyfloat.enums.SidePattern
import kotlin.math.abs

class EasyFloat private constructor() {

    class Callbacks {
        internal var createResult: ((Boolean, String?, View?) -> Unit)? = null
        /**
         * No method here calls hide, while EasyFloat calls it from its own hide method.
         */
        internal var show: ((View) -> Unit)? = null
        internal var hide: ((View) -> Unit)? = null
        internal var dismiss: (() -> Unit)? = null
        internal var touchEvent: ((View, MotionEvent) -> Unit)? = null
        internal var drag: ((View, MotionEvent) -> Unit)? = null
        internal var dragEnd: ((View) -> Unit)? = null

        fun createResult(action: (Boolean, String?, View?) -> Unit) { createResult = action }
        fun show(action: (View) -> Unit) { show = action }
        fun hide(action: (View) -> Unit) { hide = action }
        fun dismiss(action: () -> Unit) { dismiss = action }
        fun touchEvent(action: (View, MotionEvent) -> Unit) { touchEvent = action }
        fun drag(action: (View, MotionEvent) -> Unit) { drag = action }
        fun dragEnd(action: (View) -> Unit) { dragEnd = action }
    }

    class Builder internal constructor(private val activity: Activity) {
        private var layoutId = 0
        private var invokeView: ((View) -> Unit)? = null
        private var tag = DEFAULT_TAG
        private var gravity = 0
        private var offsetX = 0
        private var offsetY = 0
        private var dragEnable = true
        private var sidePattern = SidePattern.DEFAULT
        private val callbacks = Callbacks()

        fun setLayout(layoutId: Int, invokeView: ((View) -> Unit)? = null) = apply {
            this.layoutId = layoutId
            this.invokeView = invokeView
        }

        fun setTag(tag: String?) = apply { this.tag = tag ?: DEFAULT_TAG }

        fun setGravity(gravity: Int, offsetX: Int = 0, offsetY: Int = 0) = apply {
            this.gravity = gravity
            this.offsetX = offsetX
            this.offsetY = offsetY
        }

        fun setDragEnable(dragEnable: Boolean) = apply { this.dragEnable = dragEnable }

        fun setSidePattern(sidePattern: SidePattern) = apply { this.sidePattern = sidePattern }

        fun registerCallback(builder: Callbacks.() -> Unit) = apply { callbacks.builder() }

        fun show() {
            if (floats.containsKey(tag)) {
                callbacks.createResult?.invoke(false, "a float with tag $tag is already shown", null)
                return
            }
            val frame = FloatFrame(activity, dragEnable, sidePattern, callbacks)
            // With no layout set, layoutId stays 0 and inflate throws, whereas EasyFloat reports
            // the missing layout through createResult.
            val content = LayoutInflater.from(activity).inflate(layoutId, frame, false)
            frame.addView(content)
            invokeView?.invoke(content)
            frame.translationX = offsetX.toFloat()
            frame.translationY = offsetY.toFloat()
            (activity.window.decorView as ViewGroup).addView(
                frame,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity)
            )
            floats[tag] = frame
            callbacks.createResult?.invoke(true, null, frame)
            callbacks.show?.invoke(frame)
        }
    }

    @SuppressLint("ViewConstructor")
    private class FloatFrame(
        activity: Activity,
        private val dragEnable: Boolean,
        private val sidePattern: SidePattern,
        val callbacks: Callbacks
    ) : FrameLayout(activity) {
        private val touchSlop = ViewConfiguration.get(activity).scaledTouchSlop
        private var lastX = 0f
        private var lastY = 0f
        private var dragging = false

        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            callbacks.touchEvent?.invoke(this, event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    lastX = event.rawX
                    lastY = event.rawY
                    dragging = false
                }

                MotionEvent.ACTION_MOVE -> if (dragEnable &&
                    (dragging || abs(event.rawX - lastX) + abs(event.rawY - lastY) > touchSlop)
                ) {
                    if (!dragging) {
                        dragging = true
                        val cancel = MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL }
                        super.dispatchTouchEvent(cancel)
                        cancel.recycle()
                    }
                    translationX += event.rawX - lastX
                    translationY += event.rawY - lastY
                    lastX = event.rawX
                    lastY = event.rawY
                    callbacks.drag?.invoke(this, event)
                    return true
                }

                MotionEvent.ACTION_UP -> if (dragging) {
                    dragging = false
                    // The float jumps to the left edge here, whereas EasyFloat slides it there
                    // with an animation.
                    if (sidePattern == SidePattern.RESULT_LEFT) {
                        translationX = 0f
                    }
                    callbacks.dragEnd?.invoke(this)
                    return true
                }
            }
            return super.dispatchTouchEvent(event)
        }
    }

    companion object {
        private const val DEFAULT_TAG = "default"
        private val floats = LinkedHashMap<String, FloatFrame>()

        @JvmStatic
        fun with(activity: Activity) = Builder(activity)

        /**
         * force is ignored and the float is removed at once; in EasyFloat, force only skips the
         * exit animation that a normal dismiss plays.
         */
        @JvmStatic
        @JvmOverloads
        fun dismiss(tag: String? = null, force: Boolean = false) {
            val frame = floats.remove(tag ?: DEFAULT_TAG) ?: return
            (frame.parent as? ViewGroup)?.removeView(frame)
            frame.callbacks.dismiss?.invoke()
        }

        /** Whether the float of that tag is shown; with no tag, whether any float is. */
        @JvmStatic
        @JvmOverloads
        fun isShow(tag: String? = null) = if (tag == null) floats.isNotEmpty() else floats.containsKey(tag)
    }
}
