/*
 * Draws a horizontal progress bar: a background rectangle filling the view, with a second
 * rectangle over it from the left edge whose width is progress/max of the view's width. Both
 * colors start from resources at construction and can be replaced by setters. The paints are
 * created lazily and recolored on every draw, so a new color shows on the next redraw. Only
 * setProgress asks for that redraw itself.
 */
package com.lanlevio.translator.home.ui.home

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.lanlevio.translator.home.freetext.speech.R

class ProgressBgView : View {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private val bgPaint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            color = bgColor
        }
    }
    private val progressPaint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            color = progressColor
        }
    }
    private var max = 100
    private var progress = 100
    private var bgColor = ContextCompat.getColor(context, R.color.security_off_bg)
    private var progressColor = ContextCompat.getColor(context, R.color.security_on_bg)

    /**
     * Like the color setters below, this does not call invalidate, so the new value shows only at
     * the next draw, for example after setProgress.
     */
    fun setMax(max: Int) {
        this.max = max
    }

    fun setProgress(progress: Int) {
        this.progress = progress
        invalidate()
    }

    fun setBgColor(bgColor: Int) {
        this.bgColor = bgColor
    }

    fun setProgressColor(progressColor: Int) {
        this.progressColor = progressColor
    }

    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) return
        val bgRect = Rect(0, 0, width, height)
        // The lazy paint took the color only once, on first use, so it is set again here to pick
        // up setBgColor changes.
        bgPaint.color = bgColor
        canvas.drawRect(bgRect, bgPaint)
        // Multiplying by 1f first keeps the division in floating point; with progress 30, max 120
        // and width 400 this gives 30/120*400 = 100 pixels, where integer division would give 0
        // for any progress below max.
        val proW = progress * 1f / max * width
        val proRect = Rect(0, 0, proW.toInt(), height)
        progressPaint.color = progressColor
        canvas.drawRect(proRect, progressPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
