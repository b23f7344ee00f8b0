package com.darkmagic.android.framework

import alravio.free.vpn.proxy.ITop
import android.content.Context

/** Stand-in for the maker's framework (not served): hands out the application context. */
object ContextProvider {
    fun get(): Context = ITop.context
}
