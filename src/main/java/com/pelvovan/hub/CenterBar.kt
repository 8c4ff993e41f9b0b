/*
 * Lays out three children in one row. Measuring fixes the center's x position and gives the left
 * view an exact width. Layout then places left at 0, center at that stored x, and right flush with
 * the right edge, each centered vertically.
 */
package com.pelvovan.hub

import android.content.Context
import android.view.View
import android.view.ViewGroup

/**
 * Three-part top bar: the center view is placed at the bar's center, shifted
 * left only as far as needed to keep a gap before the right view. The left
 * view gets the width up to that gap.
 */
class CenterBar(ctx: Context, private val left: View, val center: View,
                private val right: View) : ViewGroup(ctx) {
  private val gap = (6 * ctx.resources.displayMetrics.density).toInt()
  private var cx = 0
  init {
    addView(left); addView(center); addView(right)
  }

  override fun onMeasure(w: Int, h: Int) {
    val W = MeasureSpec.getSize(w)
    val unb = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
    measureChild(right, unb, h)
    measureChild(center, unb, h)
    // Example at density 1 (gap 6): W=400, center 100, right 80. The centered x is 150, and the
    // cap is 400-80-6-100=214, so cx=150 and left gets 144. With right 250 the cap is 44, so cx=44
    // and left gets 38.
    val ccx = ((W - center.measuredWidth) / 2)
        .coerceAtMost(W - right.measuredWidth - gap - center.measuredWidth).coerceAtLeast(0)
    cx = ccx
    left.measure(MeasureSpec.makeMeasureSpec((ccx - gap).coerceAtLeast(0), MeasureSpec.EXACTLY),
        if (MeasureSpec.getMode(h) != MeasureSpec.UNSPECIFIED) MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(h), MeasureSpec.AT_MOST)
        else unb)
    // The height is the tallest child plus vertical padding, resolved against the parent's spec.
    val hh = listOf(left.measuredHeight, center.measuredHeight, right.measuredHeight).max() +
        paddingTop + paddingBottom
    setMeasuredDimension(W, resolveSize(hh, h))
  }

  private fun place(H: Int, v: View, x: Int) {
    val y = (H - v.measuredHeight) / 2
    v.layout(x, y, x + v.measuredWidth, y + v.measuredHeight)
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    val H = b - t
    place(H, left, 0)
    place(H, center, cx)
    // r - l is the bar's own width, so right ends at the bar's right edge.
    place(H, right, r - l - right.measuredWidth)
  }
}
