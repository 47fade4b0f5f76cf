/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), a store service that is not rebuilt
 * here. The Play Store it talks to (PlayStore) knows no products and takes no payment: every purchase
 * ends unpaid (USER_CANCELED) unless a test's own call adds products and sets purchases paid. Listeners
 * run on the main looper.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** The store behind the stand-in: products on sale, purchases not yet consumed. */
object PlayStore {
    val products = CopyOnWriteArrayList<ProductDetails>()
    val purchases = CopyOnWriteArrayList<Purchase>()

    /** Set by a test's own call only: purchases are paid. */
    @Volatile
    var paid = false

    /** Set by a test's own call only: how many consume requests fail before they succeed. */
    @Volatile
    var consumeFailures = 0

    fun reset() {
        products.clear()
        purchases.clear()
        paid = false
        consumeFailures = 0
    }
}

private fun onMain(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}

class BillingResult(val responseCode: Int)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: MutableList<ProductDetails>)
}

class ProductDetails(val productId: String, val name: String, formattedPrice: String) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String)

    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? = OneTimePurchaseOfferDetails(formattedPrice)
}

class Purchase(val products: List<String>, val purchaseToken: String, val purchaseState: Int) {
    object PurchaseState {
        const val PURCHASED = 1
    }

    /**
     * Carries only these three fields, whereas Play's purchase JSON also has the order id, package
     * name, purchase time and more.
     */
    val originalJson: String
        get() = "{\"productId\":\"${products[0]}\",\"purchaseToken\":\"$purchaseToken\",\"purchaseState\":$purchaseState}"
}

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String) {
        class Builder internal constructor() {
            private var productId = ""
            fun setProductId(productId: String) = apply { this.productId = productId }
            /**
             * The type is ignored here, while Play Billing requires one and queries products by
             * it.
             */
            fun setProductType(productType: String) = this
            fun build() = Product(productId)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productList = listOf<Product>()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor() {
    class Builder internal constructor() {
        fun setProductType(productType: String) = this
        fun build() = QueryPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = ConsumeParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun build() = ProductDetailsParams(productDetails!!)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var list = listOf<ProductDetailsParams>()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        fun build() = BillingFlowParams(list)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * Ignored here, and build succeeds even with no listener set, while Play Billing's build
         * throws unless pending purchases are enabled and a listener is given.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener)
    }

    fun startConnection(listener: BillingClientStateListener) {
        // Always reports OK and never calls onBillingServiceDisconnected, whereas Play Billing
        // reports failed setups and later disconnects.
        onMain { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val ids = params.productList.map { it.productId }
        val found = PlayStore.products.filter { it.productId in ids }.toMutableList()
        onMain { listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), found) }
    }

    /**
     * No purchase screen is shown and the activity is ignored; in Play Billing the user pays or
     * cancels there, while here PlayStore.paid and the purchases already held decide.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val productId = params.productDetailsParamsList[0].productDetails.productId
        onMain {
            if (!PlayStore.paid) {
                listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            } else if (PlayStore.purchases.any { it.products[0] == productId }) {
                listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null)
            } else {
                val purchase = Purchase(listOf(productId), UUID.randomUUID().toString(), Purchase.PurchaseState.PURCHASED)
                PlayStore.purchases.add(purchase)
                listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase))
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val code = when {
            PlayStore.purchases.none { it.purchaseToken == params.purchaseToken } -> BillingResponseCode.ITEM_NOT_OWNED
            PlayStore.consumeFailures > 0 -> {
                PlayStore.consumeFailures--
                BillingResponseCode.ERROR
            }

            else -> {
                PlayStore.purchases.removeIf { it.purchaseToken == params.purchaseToken }
                BillingResponseCode.OK
            }
        }
        onMain { listener.onConsumeResponse(BillingResult(code), params.purchaseToken) }
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

/**
 * Returns every unconsumed purchase whatever the type, while Play Billing returns only purchases
 * of the requested type.
 */
suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult =
    PurchasesResult(BillingResult(BillingClient.BillingResponseCode.OK), PlayStore.purchases.toList())
