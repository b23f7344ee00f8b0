package stub

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the device's TUN interface under Robolectric (the host has none): establish() hands
 * out a pipe's read end as the interface, or null (no interface) after a test sets [refuse].
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @Implementation
    fun establish(): ParcelFileDescriptor? = if (refuse) null else ParcelFileDescriptor.createPipe().also { it[1].close() }[0]

    companion object {
        @JvmStatic var refuse = false
    }
}
