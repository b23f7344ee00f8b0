/*
 * Base activity that builds its view binding and presenter by reflection from the subclass's
 * generic arguments. It also serves as a main-thread coroutine scope that onDestroy cancels. It
 * keeps the first configured locale, so subclasses get onLocaleChanged only when that locale
 * really changes.
 */
package alravio.free.vpn.proxy

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch as launchIn
import java.lang.reflect.ParameterizedType
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** Creates the view binding VB and the presenter P named by the subclass's type arguments. */
abstract class BaseVBMVPActivity<VB : Any, P : Any> : FragmentActivity(), CoroutineScope by MainScope() {
    lateinit var mViewContainer: VB
    lateinit var mPresenter: P
    var recreated = false
    private var locale: Locale? = null

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Works only for a direct subclass with concrete type arguments; otherwise the cast to
        // ParameterizedType fails.
        val types = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments
        // VB must have a static inflate(LayoutInflater), like the @JvmStatic one in
        // ActivityMainBinding. The getRoot call below is the getter of its root property.
        mViewContainer = (types[0] as Class<*>).getMethod("inflate", LayoutInflater::class.java).invoke(null, layoutInflater) as VB
        setContentView(mViewContainer.javaClass.getMethod("getRoot").invoke(mViewContainer) as android.view.View)
        // P needs a public no-argument constructor.
        mPresenter = (types[1] as Class<*>).getDeclaredConstructor().newInstance() as P
        locale = resources.configuration.locales[0]
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val newLocale = newConfig.locales[0]
        if (newLocale != locale) {
            locale = newLocale
            onLocaleChanged(newLocale)
        }
    }

    /** Runs [block] on the main thread until the activity is destroyed. */
    fun launch(context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
        launchIn(context, block = block)

    open fun onLocaleChanged(newLocale: Locale) {}

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }
}
