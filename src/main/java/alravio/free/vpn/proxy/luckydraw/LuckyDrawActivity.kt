package alravio.free.vpn.proxy.luckydraw

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

/** The lucky draw screen of the larger app; here it only opens. */
class LuckyDrawActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "Lucky draw" })
    }
}
