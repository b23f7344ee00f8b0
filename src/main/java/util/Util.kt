package util

import android.util.Base64

/** Declared by the main screen, never used. */
class SessionHolder

/** The backend sends promotion texts Base64-encoded. */
object TextDecoder {
    fun decode(text: String): String = try {
        String(Base64.decode(text, Base64.DEFAULT))
    } catch (e: IllegalArgumentException) {
        ""
    }
}
