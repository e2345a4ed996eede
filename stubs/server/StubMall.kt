// Stand-in for the backend (not the real server): mall area of the in-memory StubServer.
// mall/products (a small catalogue made at start), mall/orders (buy, list, detail, cancel, refund),
// mall/addresses, and billing: mall/pay, mall/orders/{id}/pay, mall/payment/*, paid activity
// enrolment and course purchase all create an order with a payment that stays UNPAID. Only a test
// may set StubServer.paymentsPaid = true (acting as the payment provider); the next status read
// then settles the payment and applies its effect (order paid, registration, course unlocked).
package com.fenvovel.mryq.stubserver

import com.google.gson.JsonObject

/**
 * Keeps products, orders, payments and addresses in four in-memory tables and links each payment
 * to its order by order_id; newOrder stores the order with its single item and then opens a
 * payment for it. A payment is not settled when paymentsPaid changes but when a handler next reads
 * it, through ownOrder, payReply, the order list, the payment records or the payment detail, so a
 * test sees the paid order after such a read. Cancelling an order marks its unpaid payments
 * cancelled, which settle then leaves alone.
 */
internal class StubMall(private val s: StubServer) {
    val products = Table("id")
    val orders = Table("order_id")
    val payments = Table("payment_id")
    val addresses = Table("address_id")

    init {
        listOf(Triple("银发会员年卡", 199.0, 299.0), Triple("老花阅读眼镜", 59.0, 89.0), Triple("保温杯", 39.0, 49.0)).forEachIndexed { i, (n, p, o) ->
            val id = "p${i + 1}"
            products.put(obj("id" to id, "product_id" to id, "name" to n, "title" to n, "description" to "$n，商城在售", "cover" to "", "coverUrl" to "",
                "price" to p, "originalPrice" to o, "original_price" to o, "sales" to 0, "salesCount" to 0, "stock" to 100, "status" to "on_sale"))
        }
    }

    /** Creates an order with one unpaid payment; returns the create-order reply. */
    fun newOrder(uid: String, business: String, targetId: String, name: String, cover: String, price: Double, quantity: Int, payMethod: String, receiver: JsonObject? = null): JsonObject {
        val orderId = s.newId("o")
        val amount = Math.round(price * quantity * 100) / 100.0
        val item = obj("id" to s.newId("oi"), "order_id" to orderId, "product_id" to targetId, "sku_id" to "", "name" to name, "cover" to cover,
            "price" to price, "quantity" to quantity, "spec_value" to "", "created_at" to s.now())
        val o = orders.put(obj("order_id" to orderId, "order_no" to "NO$orderId", "user_id" to uid, "business_type" to business, "target_id" to targetId,
            "status" to "pending_payment", "pay_amount" to amount, "total_amount" to amount, "payment_method" to payMethod, "source" to "app",
            "created_at" to s.now(), "updated_at" to s.now(), "paid_at" to null).also {
            it.add("items", arr(listOf(item)))
            if (receiver != null) it.add("receiver", receiver)
        })
        val pay = newPayment(o, payMethod)
        return obj("order_id" to orderId, "order_no" to o.str("order_no"), "payment_id" to pay.str("payment_id"), "pay_amount" to amount, "amount" to amount,
            "status" to "unpaid", "expired_at" to "", "pay_url" to pay.str("pay_url")).also { it.add("alipay", alipay(pay)) }
    }

    private fun newPayment(o: JsonObject, method: String): JsonObject {
        val id = s.newId("pay")
        return payments.put(obj("payment_id" to id, "order_id" to o.str("order_id"), "order_no" to o.str("order_no"), "user_id" to o.str("user_id"),
            "amount" to o.dbl("pay_amount"), "status" to "unpaid", "payment_method" to method, "business_type" to o.str("business_type"),
            "transaction_id" to "", "paid_at" to null, "pay_url" to "${s.origin}/pay/$id", "created_at" to s.now(),
            "product_names" to o.getAsJsonArray("items").joinToString("、") { it.asJsonObject.str("name") }))
    }

    private fun alipay(p: JsonObject) = obj("pay_url" to p.str("pay_url"), "transaction_id" to p.str("transaction_id"))

    /** Settles [p] only when a test has set paymentsPaid; applies the effect once. */
    fun settle(p: JsonObject): JsonObject {
        if (s.paymentsPaid && p.str("status") == "unpaid") {
            p.put("status" to "success", "paid_at" to s.now(), "transaction_id" to "T" + p.str("payment_id"))
            val o = orders[p.str("order_id")] ?: return p
            o.put("status" to "paid", "paid_at" to s.now(), "transaction_id" to p.str("transaction_id"))
            val uid = o.str("user_id")
            when (o.str("business_type")) {
                "activity" -> s.activity.registerUser(o.str("target_id"), uid)
                "course" -> s.activity.purchases.mark("course:" + o.str("target_id"), uid, true)
                else -> o.getAsJsonArray("items").forEach { i ->
                    products[i.asJsonObject.str("product_id")]?.let { pr -> pr.put("sales" to pr.int("sales") + i.asJsonObject.int("quantity"), "salesCount" to pr.int("sales") + i.asJsonObject.int("quantity")) }
                }
            }
        }
        return p
    }

    private fun ownOrder(q: Req, id: String): JsonObject {
        val o = orders.must(id)
        if (o.str("user_id") != q.uid()) throw Halt(404, 404, "订单不存在")
        payments.where { it.str("order_id") == id }.forEach { settle(it) }
        return o
    }

    private fun payReply(q: Req, orderId: String, method: String): JsonObject {
        val o = ownOrder(q, orderId)
        if (o.str("status") != "pending_payment") throw Halt(400, 400, "订单状态不可支付")
        val p = payments.where { it.str("order_id") == orderId && it.str("status") == "unpaid" }.firstOrNull()?.put("payment_method" to method)
            ?: newPayment(o, method)
        settle(p)
        return obj("payment_id" to p.str("payment_id"), "order_id" to orderId, "amount" to p.dbl("amount"), "status" to p.str("status"),
            "method" to method, "pay_url" to p.str("pay_url")).also { it.add("alipay", alipay(p)) }
    }

    fun install(r: Router) {
        r.get("mall/products") { q -> q.pageOf(products.all().filter { it.str("status") == "on_sale" }) }
        r.get("mall/products/{id}") { q -> products.must(q.p("id")) }
        r.post("mall/orders/buy") { q ->
            val uid = q.uid()
            val p = products.must(q.body.str("product_id"))
            val qty = q.body.int("quantity").coerceAtLeast(1)
            val addr = q.b("address_id")?.let { addresses[it]?.takeIf { a -> a.str("user_id") == uid } ?: throw Halt(400, 400, "地址不存在") }
            val receiver = addr?.let { a -> obj("address_id" to a.str("address_id"), "name" to a.str("name"), "phone" to a.str("phone"), "province" to a.str("province"),
                "city" to a.str("city"), "district" to a.str("district"), "detail" to a.str("detail")) }
            newOrder(uid, "product", p.str("id"), p.str("name"), p.str("cover"), p.dbl("price"), qty, q.body.str("pay_method").ifEmpty { "alipay" }, receiver)
        }
        r.get("mall/orders") { q ->
            val uid = q.uid()
            val st = q.q("status")
            q.pageOf(orders.where { it.str("user_id") == uid }.onEach { o -> payments.where { it.str("order_id") == o.str("order_id") }.forEach { settle(it) } }
                .filter { st == null || st == "all" || it.str("status") == st })
        }
        r.get("mall/orders/{id}") { q ->
            val o = ownOrder(q, q.p("id"))
            obj().also { it.add("order", o); it.add("items", o.get("items")) }
        }
        r.post("mall/orders/{id}/cancel") { q ->
            val o = ownOrder(q, q.p("id"))
            if (o.str("status") != "pending_payment") throw Halt(400, 400, "订单不可取消")
            o.put("status" to "cancelled", "cancelled_at" to s.now(), "cancel_reason" to q.body.str("reason"))
            payments.where { it.str("order_id") == q.p("id") && it.str("status") == "unpaid" }.forEach { it.put("status" to "cancelled") }
            null
        }
        r.post("mall/orders/{id}/refund") { q ->
            val o = ownOrder(q, q.p("id"))
            if (o.str("status") !in setOf("paid", "pending_shipment", "shipped", "completed")) throw Halt(400, 400, "订单未支付")
            o.put("status" to "refunding", "refund_reason" to q.body.str("reason"), "refund_amount" to q.body.dbl("amount"))
            null
        }
        r.post("mall/pay") { q -> payReply(q, q.body.str("order_id"), q.body.str("pay_method").ifEmpty { "alipay" }) }
        r.post("mall/orders/{order_id}/pay") { q -> payReply(q, q.p("order_id"), q.body.str("pay_method").ifEmpty { "alipay" }) }
        r.get("mall/payment/records") { q ->
            val uid = q.uid()
            val st = q.q("status"); val type = q.q("type")
            val list = payments.where { it.str("user_id") == uid }.map { settle(it) }
                .filter { (st == null || it.str("status") == st) && (type == null || it.str("business_type") == type) }
            val grouped = list.groupBy { it.str("created_at").take(7) }
            obj("page" to q.page, "limit" to q.size, "total" to list.size, "total_pages" to 1).also { it.add("list", s.json(grouped)) }
        }
        r.get("mall/payment/{payment_id}") { q ->
            val p = payments.must(q.p("payment_id"))
            if (p.str("user_id") != q.uid()) throw Halt(404, 404, "支付不存在")
            settle(p)
        }
        r.get("mall/orders/{id}/payment") { q ->
            val o = ownOrder(q, q.p("id"))
            val p = payments.where { it.str("order_id") == o.str("order_id") }.firstOrNull() ?: throw Halt(404, 404, "支付不存在")
            obj("payment_id" to p.str("payment_id"), "order_id" to o.str("order_id"), "amount" to p.dbl("amount"), "status" to p.str("status"),
                "pay_method" to p.str("payment_method"), "paid_at" to p.get("paid_at"))
        }
        // The page behind pay_url: shows the payment; nothing here pays.
        r.add("GET", "pay/{payment_id}") { q ->
            val p = payments.must(q.p("payment_id"))
            Raw("<html><body><p>订单 ${p.str("order_no")}</p><p>金额 ${p.dbl("amount")}</p><p>状态 ${p.str("status")}</p></body></html>".toByteArray(), "text/html; charset=utf-8")
        }

        // ---- addresses ----
        r.get("mall/addresses") { q ->
            val uid = q.uid()
            q.pageOf(addresses.where { it.str("user_id") == uid }.sortedByDescending { it.bool("is_default") })
        }
        r.post("mall/addresses") { q ->
            val uid = q.uid()
            val a = obj("address_id" to s.newId("ad"), "user_id" to uid, "created_at" to s.now(), "updated_at" to s.now()).merge(q.body, setOf("address_id", "user_id"))
            if (addresses.where { it.str("user_id") == uid }.isEmpty()) a.put("is_default" to true)
            if (a.bool("is_default")) addresses.where { it.str("user_id") == uid }.forEach { it.put("is_default" to false) }
            addresses.put(a)
        }
        r.put("mall/addresses/{id}") { q ->
            val uid = q.uid()
            val a = addresses.must(q.p("id")).takeIf { it.str("user_id") == uid } ?: throw Halt(404, 404, "地址不存在")
            if (q.body.bool("is_default")) addresses.where { it.str("user_id") == uid }.forEach { it.put("is_default" to false) }
            a.merge(q.body, setOf("address_id", "user_id")).put("updated_at" to s.now())
        }
        r.delete("mall/addresses/{id}") { q ->
            val a = addresses.must(q.p("id")).takeIf { it.str("user_id") == q.uid() } ?: throw Halt(404, 404, "地址不存在")
            addresses.remove(a.str("address_id")); null
        }
    }
}
