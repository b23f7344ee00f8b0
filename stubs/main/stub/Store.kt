package stub

/**
 * Stand-in for the app store's billing service (an outside service): it answers unpaid, so no
 * product can be bought. Only a test's own call may put a paid order in [paidOrders].
 */
object Store {
    val paidOrders = HashMap<String, String>()

    /** The paid order for this product, or null: unpaid, the product is not available. */
    fun purchase(sku: String): String? = paidOrders.remove(sku)
}
