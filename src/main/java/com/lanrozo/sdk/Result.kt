/*
 * Describes one entry of ProductList.result, filled by Gson from the JSON key named on each
 * property.
 */
package com.lanrozo.sdk

import com.google.gson.annotations.SerializedName

/**
 * Every parameter is nullable with a null default, so any key absent from the JSON leaves its
 * property null. Because every parameter has a default, Kotlin also generates a no-argument
 * constructor. Prices and flags such as os, status and sub are whole numbers.
 */
data class Result(
    @SerializedName("beginCreateTime")
    var beginCreateTime: String? = null,
    @SerializedName("createTime")
    var createTime: String? = null,
    @SerializedName("endCreateTime")
    var endCreateTime: String? = null,
    @SerializedName("gameId")
    var gameId: Int? = null,
    @SerializedName("googleIapId")
    var googleIapId: String? = null,
    @SerializedName("iapId")
    var iapId: String? = null,
    @SerializedName("id")
    var id: Int? = null,
    @SerializedName("iosIapId")
    var iosIapId: String? = null,
    @SerializedName("memo")
    var memo: String? = null,
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("os")
    var os: Int? = null,
    @SerializedName("price")
    var price: Int? = null,
    @SerializedName("status")
    var status: Int? = null,
    @SerializedName("sub")
    var sub: Int? = null,
    @SerializedName("updateTime")
    var updateTime: String? = null
)
