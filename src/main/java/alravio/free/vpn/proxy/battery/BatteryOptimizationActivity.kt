package alravio.free.vpn.proxy.battery

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

/** The battery optimization guide of the larger app; here it only opens. */
class BatteryOptimizationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "Battery optimization" })
    }
}
