package alravio.free.vpn.proxy.menu

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

/** The menu screen of the larger app; here it only opens. */
class MenuActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "Menu" })
    }
}
