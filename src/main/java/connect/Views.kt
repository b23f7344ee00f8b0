/*
 * Draws the two custom views behind the connect button. ProgressView draws a track ring and an arc
 * whose sweep follows a value from 0 to 400. Its circle type switches the arc between solid and
 * dashed. RippleView draws one translucent circle whose radius moves between two dp sizes as its
 * progress runs from 0 to 100. ConnectControl animates both views by setting these values and
 * invalidating.
 */
package connect

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.itop.vpn.R

/** A ring with an arc for the current process; 400 is the full circle. Type 0 solid, 1 dashed. */
class ProgressView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * The stroke is 6 dp in pixels; the dash lengths and the ring inset are both derived from it.
     */
    private val stroke = 6 * resources.displayMetrics.density
    private val track = ringPaint(R.color.ring_track)
    private val arc = ringPaint(R.color.color_00A8FF)
    /**
     * Dashes are three stroke widths long with gaps of two stroke widths.
     */
    private val dash = DashPathEffect(floatArrayOf(3 * stroke, 2 * stroke), 0f)
    private val oval = RectF()
    private var process = 0f

    private fun ringPaint(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
        this.color = context.getColor(color)
    }

    fun setCurrProcess(value: Float) {
        // Values outside 0 to 400 are clamped, so the arc never sweeps past a full turn or
        // backwards.
        process = value.coerceIn(0f, 400f)
        invalidate()
    }

    fun setCircleType(type: Int) {
        arc.color = context.getColor(if (type == 0) R.color.color_00A8FF else R.color.ring_wait)
        arc.pathEffect = if (type == 0) null else dash
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The radius is inset by one stroke width so the ring stays inside the view.
        val r = minOf(width, height) / 2f - stroke
        oval.set(width / 2f - r, height / 2f - r, width / 2f + r, height / 2f + r)
        canvas.drawOval(oval, track)
        // Starts at the top (-90°). Example: a process of 200 sweeps 200 × 360 / 400 = 180°.
        canvas.drawArc(oval, -90f, process * 360f / 400f, false, arc)
    }
}

/** A translucent circle whose radius goes from startRadius to endRadius (dp) as progress runs 0..100. */
class RippleView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var startRadius = 65
    var endRadius = 45
    var progress = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.color_00A8FF)
        alpha = 0x40
    }

    override fun onDraw(canvas: Canvas) {
        // Example: at progress 50 the radius is 65 + (45 − 65) × 0.5 = 55 dp, so the circle
        // shrinks as progress rises.
        val radius = (startRadius + (endRadius - startRadius) * progress / 100f) * resources.displayMetrics.density
        canvas.drawCircle(width / 2f, height / 2f, radius, paint)
    }
}
