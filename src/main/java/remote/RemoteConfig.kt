/*
 * Reads a string from the loaded config's remote map, or returns the default when the key is
 * absent.
 */
package remote

import state.AppConfig

class RemoteConfig private constructor() {
    fun getString(key: String, default: String): String = AppConfig.get().config.remote[key] ?: default

    companion object {
        val instance = RemoteConfig()
    }
}
