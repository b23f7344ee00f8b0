/*
 * Failure kinds passed to MainView.onPurchaseFailed, together with a result code and a message.
 */
package billing

enum class BillingError { NET_ERROR, USER_CANCELED, ITEM_UNAVAILABLE, UNKNOWN }
