/*
 * Holds four optional order fields, built either from a '^'-separated string or from an array
 * returned by TransactionFieldParser.
 */
package com.lanmevia.sdk.business.charge

/**
 * 扩展信息. 包含金额、货币等信息.
 */
data class TransactionInfo(
    val orderSn: String?,
    val num: String?,
    val currency: String?,
    val region: String?,
) {

    override fun toString(): String {
        return "TransactionExt(orderSn=$orderSn, num=$num, currency=$currency, region=$region)"
    }

    companion object TransactionInfoFactory {
        fun split(
            data: String?,
            delimiter: Char = '^'
        ): TransactionInfo {
            // "SN1^100^USD" gives orderSn SN1, num 100, currency USD and region null. Parts past
            // the fourth are ignored, and null input gives all nulls.
            val parts = data?.split(delimiter) ?: emptyList()
            return TransactionInfo(parts.getOrNull(0), parts.getOrNull(1), parts.getOrNull(2), parts.getOrNull(3))
        }

        fun parse(text: String?): TransactionInfo {
            return TransactionInfo(TransactionFieldParser.parseFields(text))
        }
    }

    /**
     * The array needs at least four entries, or indexing throws.
     */
    constructor(arr: Array<String?>) : this(arr[0], arr[1], arr[2], arr[3])
}
