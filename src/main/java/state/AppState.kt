package state

import bean.BasicInfo
import bean.UserInfo
import bean.VpnCountry
import bean.VpnServer

object AppState {
    @Volatile var userInfo: UserInfo? = null
    @Volatile var basicInfo: BasicInfo? = null
    @Volatile var selectedServer: VpnServer? = null
    @Volatile var isRecreate = false
    @Volatile var keepConnectState = false
    @Volatile var serverList: List<VpnCountry> = emptyList()
}
