package state

import bean.BasicInfo
import bean.ServerTime
import bean.UserInfo
import bean.VpnCountry
import bean.VpnServer
import net.Api
import net.ApiResult

object AppState {
    @Volatile var userInfo: UserInfo? = null
    @Volatile var basicInfo: BasicInfo? = null
    @Volatile var selectedServer: VpnServer? = null
    @Volatile var isRecreate = false
    @Volatile var keepConnectState = false
    @Volatile var serverList: List<VpnCountry> = emptyList()

    /** Looks the caller's address up at the backend; on success it is the basic info and sets the backend's clock. */
    fun loadBasicInfo(): ApiResult<BasicInfo> = Api.post("basic_info", emptyMap(), BasicInfo::class.java).also {
        val info = it.data ?: return@also
        if (info.time > 0) ServerTime.offset = info.time - System.currentTimeMillis()
        basicInfo = info
    }
}
