package alravio.free.vpn.proxy.purchase

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

/** Purchase screens of the larger app; here each only opens and shows its name. */
abstract class PlainPurchaseScreen : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = this@PlainPurchaseScreen.javaClass.simpleName })
    }
}

class PurchaseActivity : PlainPurchaseScreen()

class PromotePurchaseActivity : PlainPurchaseScreen()

class EarlyPaymentDiscountActivity : PlainPurchaseScreen()

class HolidayPromotionActivity : PlainPurchaseScreen()
