/*
 * Robolectric tests of MainActivity's launch path and its account and network flows, each starting
 * from Host.reset(). Caller overrides and preset email and password prefs steer BackendStub's
 * answers. Dialogs are answered through their buttons. The tests then check the messages, the
 * started activities and the fragments on screen.
 */
package alravio.free.vpn.proxy.main

import alravio.free.vpn.proxy.welcome.WelcomeActivity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.itop.vpn.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import prefs.AppPreferences
import signin.SignInFragment
import state.AppState
import stub.BackendStub
import stub.Host

/** Start, sign-in and server list. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun setUp() = Host.reset()

    private fun launch() = Host.launch()!!

    @Test
    fun mainScreenOpensAfterTheLauncher() {
        val texts = Host.texts(launch())
        assertTrue(texts.containsAll(listOf("My IP: 127.0.0.1 United States, New York", "For social", "All servers", "Connect")))
    }

    @Test
    fun welcomeShowsTheErrorAndRetries() {
        // With BackendStub stopped, WelcomeActivity shows the network error and a retry button.
        // After a restart with fresh = false, retry moves on to MainActivity.
        BackendStub.stop()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val retry = welcome.findViewById<View>(R.id.btnRetry)
        assertTrue(Host.await { retry.isShown })
        assertTrue(Host.texts(welcome).contains(welcome.getString(R.string.network_exception_tip)))
        BackendStub.start(fresh = false)
        Host.click(retry)
        assertTrue(Host.await { shadowOf(welcome).nextStartedActivity?.component?.className == MainActivity::class.java.name })
    }

    @Test
    fun missingCityShowsUnknownAndATapRetriesTheLookup() {
        // With no city for this caller, the line reads unknown and stays tappable. A tap after
        // clearing the override redoes the lookup and then disables the line.
        BackendStub.callerOverride = "127.0.0.3"
        val main = launch()
        assertEquals("My IP: 127.0.0.3 Brazil, unknown", main.mViewContainer.tvIp.text.toString())
        assertTrue(main.mViewContainer.tvIp.isEnabled)
        BackendStub.callerOverride = null
        Host.click(main.mViewContainer.tvIp)
        assertTrue(Host.await { main.mViewContainer.tvIp.text.endsWith("United States, New York") })
        assertTrue(!main.mViewContainer.tvIp.isEnabled)
    }

    @Test
    fun withoutBasicInfoTheMainScreenGoesBackToWelcome() {
        // Launched directly, without basic info, MainActivity starts WelcomeActivity and finishes.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(WelcomeActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun lockedAccountOpensSignIn() {
        // Saved credentials of a locked account give the account_error dialog. Its OK opens
        // SignInFragment as the only fragment.
        AppPreferences.getInstance().putString("email", "locked@example.com")
        AppPreferences.getInstance().putString("password", "secret2")
        val main = launch()
        assertEquals(main.getString(R.string.account_error), Host.message())
        Host.click(R.id.btnPositive)
        assertTrue(main.supportFragmentManager.fragments.single() is SignInFragment)
    }

    @Test
    fun wrongPasswordThenRestrictedRegion() {
        val prefs = AppPreferences.getInstance()
        prefs.putString("email", "alice@example.com")
        prefs.putString("password", "wrong")
        val main = launch()
        assertEquals(main.getString(R.string.pwd_mistake_again_sign), Host.message())
        BackendStub.callerOverride = "127.0.0.2"
        // An anonymous login from the restricted address shows region_restriction, and OK finishes
        // the activity.
        main.mPresenter.login(anonymous = true)
        assertTrue(Host.await { Host.message() == main.getString(R.string.region_restriction) })
        Host.click(R.id.btnPositive)
        assertTrue(main.isFinishing)
    }

    @Test
    fun unreachableBackendOffersRetryForSignInAndServerList() {
        val main = launch()
        // While BackendStub is down, both the server list load and the login show failures. After
        // the restart, the retry loads the list and the dialog closes.
        BackendStub.stop()
        main.mPresenter.loadServerList()
        assertTrue(Host.await { Host.message() == main.getString(R.string.network_exception_tip) })
        main.mPresenter.login()
        assertTrue(Host.await { Host.dialog().findViewById<TextView>(R.id.tvTitle).text == main.getString(R.string.fail) })
        BackendStub.start(fresh = false)
        Host.click(R.id.btnPositive)
        assertTrue(Host.await { AppState.serverList.isNotEmpty() && !Host.dialog().isShowing })
    }

    @Test
    fun rejectedTokenLeadsToSignInWithEmailAndPassword() {
        val main = launch()
        // With the tokens expired, the next server list load shows the bad_token dialog, and its
        // OK opens the sign-in form.
        BackendStub.expireTokens()
        main.mPresenter.loadServerList()
        assertTrue(Host.await { Host.message() == main.getString(R.string.bad_token) })
        Host.click(R.id.btnPositive)
        val view = main.supportFragmentManager.fragments.single().requireView()
        view.findViewById<EditText>(R.id.etPassword).setText("any")
        Host.click(view.findViewById<View>(R.id.btnSignIn))
        // An empty email fails with bad_email, saves no email and keeps the form open. Correct
        // credentials close the form and set the signed-in email.
        assertTrue(Host.await { view.findViewById<TextView>(R.id.tvSignInError).text.endsWith("bad_email") })
        assertEquals(null to 1, AppPreferences.getInstance().getString("email") to main.supportFragmentManager.fragments.size)
        view.findViewById<EditText>(R.id.etEmail).setText("alice@example.com")
        view.findViewById<EditText>(R.id.etPassword).setText("secret1")
        Host.click(view.findViewById<View>(R.id.btnSignIn))
        assertTrue(Host.await { main.supportFragmentManager.fragments.isEmpty() && AppState.userInfo?.email == "alice@example.com" })
    }

    @Test
    fun expiredTokenSignsInAgainOnResume() {
        launch()
        val old = AppState.userInfo!!
        // An expiry of 1 lies in the past, so a pause and resume signs in again with a new token.
        AppState.userInfo = old.copy(tokenExpireAt = 1)
        Host.launched.last().pause().resume()
        assertTrue(Host.await { AppState.userInfo!!.token != old.token })
    }

    @Test
    fun ipCheckLinkOpensTheConfiguredPage() {
        val main = launch()
        Host.click(main.mViewContainer.tvSkip)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The link is the configured IP check URL with name, version and language parameters
        // appended.
        assertTrue(intent.dataString!!.startsWith("http://127.0.0.1:8765/ipcheck?name=itop&ver=1.0&lan=en"))
    }
}
