package alravio.free.vpn.proxy.main

import analytics.Analytics

import android.view.View

import message.InAppMessage

/**
 * Close button for the text in-app message.
 */
class InAppTextCloseListener(private val message: InAppMessage, private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The generic close event is always sent; the message's own one only when set.
        Analytics.instance.track("in_app_txt_close")

        if (message.closeEvent.isNotEmpty())
            Analytics.instance.track(message.closeEvent)

        // INVISIBLE keeps the layout's space reserved, unlike GONE.
        activity.viewBinding.inAppMessageLayout.visibility = View.INVISIBLE
        message.markClosed()
    }
}
