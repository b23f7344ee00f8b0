/*
 * Application that exposes itself as the static context once onCreate runs, then starts the
 * preferences. Reading context before that throws, since it is still uninitialized.
 */
package alravio.free.vpn.proxy

import android.app.Application
import android.content.Context
import prefs.AppPreferences

class ITop : Application() {
    override fun onCreate() {
        super.onCreate()
        context = this
        AppPreferences.getInstance().onAppStart()
    }

    companion object {
        lateinit var context: Context
        @Volatile var isMainAlive = false
    }
}
