/*
 * Handles taps on an in-app message: it logs the message's click event if one is set, then opens a
 * web link for action 1 or a store link for action 2 with an ACTION_VIEW intent. Any other action
 * value only logs a warning.
 */
package alravio.free.vpn.proxy.main

import stats.Analytics

import android.content.Intent
import android.net.Uri
import android.view.View

import bean.AppMessage

import log.Logger

class MessageClickListener(private val message: AppMessage, private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (message.clickEvent.isNotEmpty())
            Analytics.logEvent(message.clickEvent)

        when (message.action) {
            // Open the message's web page
            1 -> {
                // An empty URL is skipped silently, and a failed launch, such as no app handling
                // the link, is only printed.
                if (message.webUrl.isNotEmpty()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(message.webUrl))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        activity.startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // Open the message's store page
            2 -> {
                if (message.targetStore.isNotEmpty()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(message.targetStore))
                    // Assigning flags replaces any existing ones, unlike addFlags above, but on a
                    // fresh intent both give the same result.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    try {
                        activity.startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            else -> {
                Logger.warn("Not implemented message type(${message.action})")
            }
        }
    }
}
