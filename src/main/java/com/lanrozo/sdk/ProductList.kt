/*
 * Holds a JSON response parsed by Gson: a numeric code, error and message text, and a list of
 * Result entries.
 */
package com.lanrozo.sdk

import com.google.gson.annotations.SerializedName

/**
 * Each property takes its value from the JSON key named in its annotation.
 */
data class ProductList(
    @SerializedName("code")
    var code: Int? = null,
    @SerializedName("error")
    var error: String? = null,
    @SerializedName("msg")
    var msg: String? = null,
    @SerializedName("result")
    var result: ArrayList<Result> = arrayListOf()
)
