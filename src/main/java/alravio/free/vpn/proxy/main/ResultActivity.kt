/*
 * Result screen built in code: a title, then the region for a connect result or the formatted
 * session time for any other type, then a back button. The button and system Back both go through
 * close, so the caller always gets the same result code.
 */
package alravio.free.vpn.proxy.main

import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity
import com.itop.vpn.R

/** Shows the connect ("type" 1, "region") or disconnect ("type" 2, "time") result; Back returns 666. */
class ResultActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val connected = intent.getIntExtra("type", 1) == 1
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(TextView(context).apply {
                setText(if (connected) R.string.connected else R.string.disconnected)
                textSize = 24f
            })
            addView(TextView(context).apply {
                text = if (connected) intent.getStringExtra("region") else getString(R.string.session_time, intent.getStringExtra("time"))
            })
            addView(Button(context).apply {
                setText(R.string.back)
                setOnClickListener { close() }
            })
        })
        // Enabled from the start and bound to this activity's lifecycle, so it replaces the
        // default finish on Back.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = close()
        })
    }

    private fun close() {
        setResult(666)
        finish()
    }
}
