/*
 * Defines the Parcelable server list entries. Each entry writes its type integer first, and
 * ServerVpnItem then writes its server. The shared CREATOR reads the type and picks the subclass
 * to rebuild, so the write order and the read order must match.
 */
package item

import android.os.Parcel
import android.os.Parcelable
import bean.VpnServer

/** A server list entry: type 100 smart, 0 a server. CREATOR (inherited) rebuilds the subclass. */
open class VpnItem(val type: Int) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(type)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VpnItem> = object : Parcelable.Creator<VpnItem> {
            @Suppress("DEPRECATION")
            override fun createFromParcel(source: Parcel): VpnItem = when (val type = source.readInt()) {
                100 -> SmartVpnItem()
                0 -> ServerVpnItem(source.readSerializable() as VpnServer)
                else -> VpnItem(type)
            }

            override fun newArray(size: Int) = arrayOfNulls<VpnItem>(size)
        }
    }
}

class SmartVpnItem : VpnItem(100)

class ServerVpnItem(val server: VpnServer) : VpnItem(0) {
    /**
     * The type must be written before the server, because CREATOR reads it first to choose this
     * class.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeSerializable(server)
    }
}
