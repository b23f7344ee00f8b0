package com.darkmagic.android.framework.services

import android.content.Intent
import com.darkmagic.android.framework.ContextProvider

/** Stand-in for the maker's framework (not served): starts an app service by its class. */
object DarkmagicCoreService {
    fun start(cls: Class<*>) {
        val context = ContextProvider.get()
        context.startService(Intent(context, cls))
    }
}
