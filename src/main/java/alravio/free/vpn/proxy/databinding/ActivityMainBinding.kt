/*
 * View binding for the main screen's layout. inflate inflates the layout without a parent, and the
 * constructor looks up each view once by id. BaseVBMVPActivity finds inflate and the root getter
 * by reflection, so their names and signatures must stay as they are.
 */
package alravio.free.vpn.proxy.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.itop.vpn.R
import connect.ProgressView
import connect.RippleView

/** View binding of res/layout/activity_main.xml. */
class ActivityMainBinding(val root: View) {
    /**
     * Every lookup runs at construction, so an id missing from the layout, or one of another view
     * type, makes construction throw.
     */
    val llMainTitle: LinearLayout = root.findViewById(R.id.llMainTitle)
    val flIntoMenu: FrameLayout = root.findViewById(R.id.flIntoMenu)
    val ivFlag: ImageView = root.findViewById(R.id.ivFlag)
    val flPromote: FrameLayout = root.findViewById(R.id.flPromote)
    val ivPromote: ImageView = root.findViewById(R.id.ivPromote)
    val tvPromote: TextView = root.findViewById(R.id.tvPromote)
    val llMessage: LinearLayout = root.findViewById(R.id.llMessage)
    val tvMessageTitle: TextView = root.findViewById(R.id.tvMessageTitle)
    val tvMessageContent: TextView = root.findViewById(R.id.tvMessageContent)
    val ivMessageClose: ImageView = root.findViewById(R.id.ivMessageClose)
    val tvIp: TextView = root.findViewById(R.id.tvIp)
    val flConnect: FrameLayout = root.findViewById(R.id.flConnect)
    val rippleView: RippleView = root.findViewById(R.id.rippleView)
    val progressView: ProgressView = root.findViewById(R.id.progressView)
    val ivPower: ImageView = root.findViewById(R.id.ivPower)
    val tvConnectStatus: TextView = root.findViewById(R.id.tvConnectStatus)
    val tvSkip: TextView = root.findViewById(R.id.tvSkip)
    val ivArrow: ImageView = root.findViewById(R.id.ivArrow)
    val rlMove: RelativeLayout = root.findViewById(R.id.rlMove)
    val imGiftClose: ImageView = root.findViewById(R.id.imGiftClose)
    val rvCategory: RecyclerView = root.findViewById(R.id.rvCategory)
    val llBatteryTip: LinearLayout = root.findViewById(R.id.llBatteryTip)
    val bottomAdView: FrameLayout = root.findViewById(R.id.bottomAdView)
    val adBannerView: ViewGroup = root.findViewById(R.id.adBannerView)

    companion object {
        // @JvmStatic makes inflate a static method of the class, which the reflective
        // getMethod("inflate", LayoutInflater) call needs. With no parent, the root's layout_
        // attributes are not applied here.
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
