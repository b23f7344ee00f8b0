/*
 * On tap, logs close analytics, hides the message row and marks the message closed.
 */
package alravio.free.vpn.proxy.main

import stats.Analytics

import android.view.View

import bean.AppMessage

class InAppTextCloseListener(private val message: AppMessage, private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        Analytics.logEvent("in_app_txt_close")

        // An empty close event name is skipped, so only messages that set one log it.
        if (message.closeEvent.isNotEmpty())
            Analytics.logEvent(message.closeEvent)

        activity.mViewContainer.llMessage.visibility = View.INVISIBLE
        message.markClosed()
    }
}
