/*
 * Declares the Retrofit interface for the mall backend: products, orders, delivery addresses and
 * payments, each as a suspend call that returns its data inside the shared ApiResponse wrapper.
 * Some endpoints appear more than once with different typing: mall/orders/buy and mall/pay each
 * have a plain form, a form that adds a channel query defaulting to "app", and a raw JsonElement
 * form that leaves parsing of the data to the caller. An order can be paid through mall/pay with a
 * PayOrderRequest or through mall/orders/{order_id}/pay with only a pay method. Payment status can
 * then be read by payment id through getPaymentResult or by order id through getOrderPayment. The
 * nested data classes use snake_case property names so that Gson maps them directly to the JSON
 * keys.
 */
package com.fenvovel.mryq.api.mall

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.fenvovel.mryq.model.AddAddressRequest
import com.fenvovel.mryq.model.CreateOrderRequest
import com.fenvovel.mryq.model.CreateOrderResponse
import com.fenvovel.mryq.model.OrderDetailResponse
import com.fenvovel.mryq.model.OrderListResponse
import com.fenvovel.mryq.model.PayOrderRequest
import com.fenvovel.mryq.model.PayOrderResponse
import com.fenvovel.mryq.model.PaymentResultResponse
import com.fenvovel.mryq.model.ProductItem
import com.fenvovel.mryq.model.ProductListResponse
import com.fenvovel.mryq.network.ApiResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 商城相关 API 接口
 *
 * 商城接口基础路径：mall/...
 */
interface MallApiService {

    // ========== 商品接口 ==========

    /**
     * 获取商品列表
     * @param page 页码，默认 1
     * @param limit 每页条数，默认 10
     */
    @GET("mall/products")
    suspend fun getProductList(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 10
    ): ApiResponse<ProductListResponse>

    /**
     * 获取商品详情
     * @param id 商品 ID
     */
    @GET("mall/products/{id}")
    suspend fun getProductDetail(@Path("id") id: String = "prod_sf_member_001"): ApiResponse<ProductItem>

    // ========== 订单接口 ==========

    /**
     * 创建订单（拍下）
     */
    @POST("mall/orders/buy")
    suspend fun createOrder(@Body request: CreateOrderRequest): ApiResponse<CreateOrderResponse>

    /**
     * App 端创建订单（拍下）
     */
    @POST("mall/orders/buy")
    suspend fun buyOrderForApp(@Query("channel") channel: String = "app", @Body request: CreateOrderRequest): ApiResponse<CreateOrderResponse>

    /**
     * App 端创建订单（raw JsonElement）
     */
    @POST("mall/orders/buy")
    suspend fun buyOrderForAppRaw(@Query("channel") channel: String = "app", @Body request: CreateOrderRequest): ApiResponse<JsonElement>

    /**
     * 获取订单列表（分页、状态过滤）
     * @param status 可选，订单状态
     * @param page 页码，默认 1
     * @param limit 每页条数，默认 10
     */
    @GET("mall/orders")
    suspend fun getOrderList(
        @Query("status") status: String? = null,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 10
    ): ApiResponse<OrderListResponse>

    /**
     * 获取订单详情
     * @param id 订单 ID
     */
    @GET("mall/orders/{id}")
    suspend fun getOrderDetail(@Path("id") id: String): ApiResponse<OrderDetailResponse>

    /**
     * 新增配送地址
     */
    @POST("mall/addresses")
    suspend fun addAddress(@Body request: AddAddressRequest): ApiResponse<Any>

    /**
     * 更新配送地址
     */
    @PUT("mall/addresses/{id}")
    suspend fun updateAddress(@Path("id") id: String, @Body request: AddAddressRequest): ApiResponse<Any>
    /**
     * 取消订单
     */
    @POST("mall/orders/{id}/cancel")
    suspend fun cancelOrder(@Path("id") id: String, @Body request: CancelOrderRequest): ApiResponse<Any>

    /**
     * 申请退款
     */
    @POST("mall/orders/{id}/refund")
    suspend fun applyRefund(@Path("id") id: String, @Body request: ApplyRefundRequest): ApiResponse<Any>

    // ========== 支付接口 ==========

    /**
     * 调用支付
     */
    @POST("mall/pay")
    suspend fun payOrder(@Body request: PayOrderRequest): ApiResponse<PayOrderResponse>

    /**
     * App 端调用支付
     * POST /mall/pay，query 参数 channel 默认为 app
     */
    @POST("mall/pay")
    suspend fun payOrderForApp(@Query("channel") channel: String = "app", @Body request: PayOrderRequest): ApiResponse<PayOrderResponse>

    /**
     * App 端调用支付（raw JsonElement）
     */
    @POST("mall/pay")
    suspend fun payOrderForAppRaw(@Query("channel") channel: String = "app", @Body request: PayOrderRequest): ApiResponse<JsonElement>

    /**
     * 创建支付单（按 order_id）
     * POST /mall/orders/{order_id}/pay
     */
    @POST("mall/orders/{order_id}/pay")
    suspend fun payOrderByOrderId(@Path("order_id") orderId: String, @Body request: PayOrderByOrderIdRequest): ApiResponse<PayOrderByOrderIdResponse>

    /**
     * 查询支付结果
     */
    @GET("mall/payment/{payment_id}")
    suspend fun getPaymentResult(@Path("payment_id") paymentId: String): ApiResponse<PaymentResultResponse>

    /**
     * 获取支付记录列表
     * @param status 可选，支付状态
     * @param type 可选，记录类型
     * @param months 可选，近期月数
     * @param page 页码，默认 1
     * @param limit 每页条数，默认 20
     */
    @GET("mall/payment/records")
    suspend fun getPaymentRecords(
        @Query("status") status: String? = null,
        @Query("type") type: String? = null,
        @Query("months") months: String? = null,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): ApiResponse<PaymentRecordsData>

    /**
     * 支出记录（钱包页）：与 getPaymentRecords 同一接口，不带筛选条件。
     */
    @GET("mall/payment/records")
    suspend fun getPayments(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): ApiResponse<PaymentRecordsData>

    /**
     * Reads payment status by order id: the {id} segment here is the order id, not the payment id
     * that getPaymentResult expects. Because every field of the result is nullable, a key missing
     * from the reply simply stays null.
     */
    @GET("mall/orders/{id}/payment")
    suspend fun getOrderPayment(@Path("id") orderId: String): ApiResponse<OrderPaymentStatusResponse>

    /**
     * This is the body for payOrderByOrderId. It has no SerializedName, so Gson writes the JSON
     * key exactly as the property name, pay_method.
     */
    data class PayOrderByOrderIdRequest(
        val pay_method: String
    )

    /**
     * Every field is nullable, so a sparse reply still parses. Gson fills method from whichever of
     * the four listed keys appears; if a reply carries several of them, the one Gson reads last
     * wins. When this object is serialized, the primary name "method" is the key written.
     */
    data class PayOrderByOrderIdResponse(
        val payment_id: String? = null,
        val order_id: String? = null,
        val amount: Double? = null,
        val status: String? = null,
        // 接受 `method` / `pay_method` / `payment_method` / `payMethod` 多种字段名
        @SerializedName(value = "method", alternate = ["pay_method", "payment_method", "payMethod"]) val method: String? = null
    )

    /**
     * These bodies are for cancelOrder and applyRefund. Both require a non-null reason, and a
     * refund also requires an amount as a Double.
     */
    data class CancelOrderRequest(val reason: String)
    data class ApplyRefundRequest(val reason: String, val amount: Double)

    /**
     * This accepts the same four pay-method keys as PayOrderByOrderIdResponse, but its primary
     * name is "pay_method", so serializing it writes that key rather than "method". paid_at is
     * kept as an unparsed string.
     */
    data class OrderPaymentStatusResponse(
        val payment_id: String? = null,
        val order_id: String? = null,
        val amount: Double? = null,
        val status: String? = null,
        // 接受 `pay_method` / `method` / `payment_method` / `payMethod` 多种字段名
        @SerializedName(value = "pay_method", alternate = ["method", "payment_method", "payMethod"]) val pay_method: String? = null,
        val paid_at: String? = null
    )
}
