/*
 * Starts the app by loading the caller's basic info and then handing over to the main screen. It
 * first loads the config when the "isCheck" extra is true or missing. One coroutine scope, tied to
 * the activity's lifetime, runs each load. A failed load shows a tip and a retry button, and the
 * retry runs the same steps again. A successful load opens MainActivity with this activity's
 * extras and then closes this screen.
 */
package alravio.free.vpn.proxy.welcome

import alravio.free.vpn.proxy.main.MainActivity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.itop.vpn.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import state.AppConfig
import state.AppState

/** The launcher: fetches the caller's basic info (and, when isCheck, the config), then opens the main screen. */
class WelcomeActivity : FragmentActivity() {
    /**
     * Cancelled in onDestroy, so a load still running cannot touch the views or start MainActivity
     * after the screen is gone.
     */
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        findViewById<Button>(R.id.btnRetry).setOnClickListener { load() }
        load()
    }

    /**
     * Resets the status text and hides the retry button before each attempt, so a retry starts
     * from the loading state.
     */
    private fun load() {
        val status = findViewById<TextView>(R.id.tvWelcomeStatus)
        val retry = findViewById<Button>(R.id.btnRetry)
        status.setText(R.string.loading)
        retry.visibility = View.GONE
        scope.launch {
            // Both network calls run off the main thread. Only the basic-info result decides the
            // outcome, because the config refresh's return value is not kept.
            val result = withContext(Dispatchers.IO) {
                if (intent.getBooleanExtra("isCheck", true)) AppConfig.get().refresh(false)
                AppState.loadBasicInfo()
            }
            if (!result.success) {
                // Only the error type "network_exception" gets the network tip; every other
                // failure shows the generic unknown-error text.
                status.setText(if (result.errorType == "network_exception") R.string.network_exception_tip else R.string.unknown_error)
                retry.visibility = View.VISIBLE
                return@launch
            }
            // Passes the launch extras on unchanged, so MainActivity sees the same flags this
            // screen was started with.
            startActivity(android.content.Intent(this@WelcomeActivity, MainActivity::class.java).putExtras(intent))
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }
}
