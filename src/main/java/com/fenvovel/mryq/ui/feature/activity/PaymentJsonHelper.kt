/*
 * Pulls string fields out of loosely shaped payment JSON and sorts order status strings into
 * pending or paid. extractOrderId tries "order_id" and then "orderId" through findStringKey. That
 * helper calls extractStringField for each key, which runs the recursive findStringField and turns
 * any exception into null. Both status checks compare the lowercased string.
 */
package com.fenvovel.mryq.ui.feature.activity

import com.google.gson.JsonElement

/**
 * 支付流程 JSON 解析工具
 */
internal object PaymentJsonHelper {

    fun extractOrderId(data: JsonElement?): String? =
        findStringKey(data, "order_id", "orderId")

    // Depth-first search for the key; nested matches must be non-blank.
    private fun findStringField(key: String, element: JsonElement?): String? {
        if (element == null || element.isJsonNull) return null
        return when {
            element.isJsonObject -> {
                val obj = element.asJsonObject
                // A direct hit is returned as-is, even when blank. A JSON null or object value
                // makes asString throw, and the caller maps that to null.
                if (obj.has(key)) obj.get(key)?.asString
                else obj.entrySet().firstNotNullOfOrNull { entry ->
                    findStringField(key, entry.value)?.takeIf { it.isNotBlank() }
                }
            }
            // Array items are searched in order, and the first non-blank match wins, e.g.
            // [{"k":""},{"k":"7"}] yields "7".
            element.isJsonArray -> element.asJsonArray.firstNotNullOfOrNull { item ->
                findStringField(key, item)?.takeIf { it.isNotBlank() }
            }
            else -> null
        }
    }

    fun extractStringField(data: JsonElement?, key: String): String? {
        return try {
            findStringField(key, data)
        } catch (e: Exception) {
            null
        }
    }

    private fun findStringKey(data: JsonElement?, vararg keys: String): String? =
        keys.firstNotNullOfOrNull { key -> extractStringField(data, key)?.takeIf { it.isNotBlank() } }

    fun isPendingOrderStatus(status: String?): Boolean =
        when (status?.lowercase()) {
            // A missing status counts as pending.
            null,
            "pending_payment",
            "pending" -> true
            else -> false
        }

    /**
     * A status in neither list, such as "cancelled", is neither pending nor paid.
     */
    fun isPaidOrderStatus(status: String?): Boolean =
        when (status?.lowercase()) {
            "pending_shipment",
            "completed",
            "shipped",
            "paid",
            "success" -> true
            else -> false
        }

    // No-op.
    fun logDebug(tag: String, value: Any?) {
    }
}
