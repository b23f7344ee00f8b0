/*
 * Drives the connect button's text, colour, icon and ring animation from one integer state. Clicks
 * are routed to the callback according to that state. Each show call sets the state first and then
 * redraws. Both animators belong to this object and are reset on every state change.
 */
package connect

import alravio.free.vpn.proxy.databinding.ActivityMainBinding
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import com.itop.vpn.R

/** The connect button: state 0 idle, 1 connecting, 2 connected, 3 disconnecting. */
class ConnectControl(binding: ActivityMainBinding, private val callback: Callback) {
    /**
     * Changed only through show(). click() reads it to choose the callback.
     */
    var state = 0
    val statusText: TextView = binding.tvConnectStatus
    val powerButton: ImageView = binding.ivPower
    val progressView: ProgressView = binding.progressView
    val rippleView: RippleView = binding.rippleView
    val progressAnimator = ValueAnimator()
    val rippleAnimator = ValueAnimator()

    fun showIdle() = show(0, R.string.connect, R.color.text_dark, R.drawable.ic_power_grey_btn)

    fun showConnecting() = show(1, R.string.connecting, R.color.color_00A8FF, R.drawable.ic_power_wait_btn)

    fun showDisconnecting() = show(3, R.string.disconnecting, R.color.text_grey, R.drawable.ic_power_wait_btn)

    /**
     * A click while disconnecting (state 3), or in any other unknown state, does nothing.
     */
    fun click() {
        when (state) {
            0 -> callback.onConnectClick()
            1 -> callback.onCancelClick()
            2 -> callback.onDisconnectClick()
        }
    }

    private fun show(newState: Int, text: Int, color: Int, image: Int) {
        state = newState
        statusText.setText(text)
        statusText.setTextColor(statusText.context.getColor(color))
        powerButton.setImageResource(image)
        // Stops any running ripple and hides it on every state change.
        rippleAnimator.cancel()
        rippleView.visibility = View.INVISIBLE
        progressAnimator.cancel()
        // apply adds a new update listener on each call, so the old ones must be removed first.
        // Otherwise they pile up and set the ring's progress more than once per frame.
        progressAnimator.removeAllUpdateListeners()
        // Idle shows a solid, empty ring with no animation.
        if (newState == 0) {
            progressView.setCircleType(0)
            progressView.setCurrProcess(0f)
            return
        }
        progressView.setCircleType(1)
        // Any non-idle state spins a dashed arc from 0 to 400, which is one full circle, every
        // 1500 ms, and repeats until the next show() cancels it.
        progressAnimator.apply {
            setFloatValues(0f, 400f)
            duration = 1500
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { progressView.setCurrProcess(it.animatedValue as Float) }
            start()
        }
    }

    interface Callback {
        fun onConnectClick()
        fun onCancelClick()
        fun onDisconnectClick()
    }
}
