/*
 * Sends webpage links and images to WeChat through the WeChat OpenSDK and reports the outcome as a
 * WeChatAuth.StartResult. Each public suspend function first does its byte and bitmap work on
 * Dispatchers.IO: loading a thumbnail, or shrinking the image and deriving a thumbnail from it. It
 * then hands off to a private builder that creates an API instance, checks that WeChat is
 * installed, wraps the payload in a WXMediaMessage and calls sendReq. Ok reflects only the boolean
 * that sendReq returns.
 */
package com.fenvovel.mryq.wechat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no mutable state; every share call creates its own API instance, so calls do not depend on
 * one another.
 */
object WeChatShare {
    private const val TAG = "WeChatShare"
    private const val WEIXIN_APP_ID = "YOUR_WECHAT_APP_ID"
    /**
     * The SDK scene values are re-exported so callers can pick chat or timeline without importing
     * SDK classes.
     */
    const val SCENE_SESSION = SendMessageToWX.Req.WXSceneSession
    const val SCENE_TIMELINE = SendMessageToWX.Req.WXSceneTimeline

    suspend fun shareWebpage(
        context: Context,
        url: String,
        title: String,
        description: String,
        scene: Int = SCENE_SESSION,
        thumbUrl: String? = null,
        fallbackThumbUrl: String? = null,
    ): WeChatAuth.StartResult {
        // A null thumbnail is allowed; the message is then sent without thumbData.
        val thumbData = withContext(Dispatchers.IO) {
            WeChatShareThumb.loadWithFallback(context, thumbUrl, fallbackThumbUrl)
        }
        return shareWebpageInternal(
            context = context,
            url = url,
            title = title,
            description = description,
            scene = scene,
            thumbData = thumbData,
        )
    }

    private fun shareWebpageInternal(
        context: Context,
        url: String,
        title: String,
        description: String,
        scene: Int,
        thumbData: ByteArray?,
    ): WeChatAuth.StartResult {
        // The third argument is the SDK's checkSignature flag.
        val api = WXAPIFactory.createWXAPI(context, WEIXIN_APP_ID, true)
        if (!api.isWXAppInstalled) {
            Log.w(TAG, "WeChat not installed")
            return WeChatAuth.StartResult.Failed("未安装微信")
        }

        val webpageObject = WXWebpageObject().apply {
            webpageUrl = url
        }
        val msg = WXMediaMessage(webpageObject).apply {
            // A blank title is replaced by a default, while a blank description is sent as an
            // empty string.
            this.title = title.trim().ifBlank { "分享" }
            this.description = description.trim()
            if (thumbData != null) this.thumbData = thumbData
        }
        val req = SendMessageToWX.Req().apply {
            transaction = buildTransaction("webpage")
            message = msg
            this.scene = scene
        }
        val sendOk = api.sendReq(req)
        Log.d(TAG, "shareWebpage sendOk=$sendOk, scene=$scene, hasThumb=${thumbData != null}")
        return if (sendOk) {
            WeChatAuth.StartResult.Ok
        } else {
            WeChatAuth.StartResult.Failed("发送分享请求失败")
        }
    }

    suspend fun shareImage(
        context: Context,
        imageBytes: ByteArray,
        scene: Int = SCENE_SESSION,
    ): WeChatAuth.StartResult {
        // Empty input is rejected here, before any dispatcher switch or decoding.
        if (imageBytes.isEmpty()) {
            return WeChatAuth.StartResult.Failed("图片为空")
        }
        val preparedImage = withContext(Dispatchers.IO) {
            prepareImageBytesForWeChat(imageBytes)
        } ?: return WeChatAuth.StartResult.Failed("图片处理失败")
        val thumbData = withContext(Dispatchers.IO) {
            // The thumbnail is built from the already shrunk image, not the raw input, with 32768
            // as its size argument.
            WeChatShareThumb.compress(preparedImage, 32768)
        }
        return shareImageInternal(
            context = context,
            imageBytes = preparedImage,
            thumbData = thumbData,
            scene = scene,
        )
    }

    private fun prepareImageBytesForWeChat(
        imageBytes: ByteArray,
        maxDimension: Int = 1280,
        maxBytes: Int = 900 * 1024,
    ): ByteArray? {
        // Input already within maxBytes is returned unchanged without decoding, even if its pixels
        // exceed maxDimension.
        if (imageBytes.size <= maxBytes) {
            return imageBytes
        }
        // Bytes that BitmapFactory cannot decode give null, which shareImage turns into a failure
        // result.
        val source = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size) ?: return null
        val scaled = WeChatShareThumb.scaleForShare(source, maxDimension)
        // scaleForShare may return the same bitmap, so source is recycled only when a distinct
        // copy exists; otherwise scaled would be recycled before it is compressed.
        if (scaled !== source) {
            source.recycle()
        }
        // Lower the JPEG quality step by step; keeps the last attempt even if it is still too large
        var output = ByteArray(0)
        // Qualities tried are 88, 80, 72, 64 and 56; the next step, 48, ends the loop, so at most
        // five encodes run.
        var quality = 88
        while (quality >= 50) {
            val outputStream = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
            output = outputStream.toByteArray()
            if (output.size <= maxBytes) {
                break
            }
            quality -= 8
        }
        // Both bitmaps are released by this point: source above, or here when it is the same
        // object as scaled.
        scaled.recycle()
        return if (output.isEmpty()) null else output
    }

    private fun shareImageInternal(
        context: Context,
        imageBytes: ByteArray,
        thumbData: ByteArray?,
        scene: Int,
    ): WeChatAuth.StartResult {
        val api = WXAPIFactory.createWXAPI(context, WEIXIN_APP_ID, true)
        if (!api.isWXAppInstalled) {
            Log.w(TAG, "WeChat not installed")
            return WeChatAuth.StartResult.Failed("未安装微信")
        }

        val imageObject = WXImageObject().apply {
            this.imageData = imageBytes
        }
        val msg = WXMediaMessage(imageObject).apply {
            if (thumbData != null) this.thumbData = thumbData
        }
        val req = SendMessageToWX.Req().apply {
            transaction = buildTransaction("img")
            message = msg
            this.scene = scene
        }
        val sendOk = api.sendReq(req)
        Log.d(TAG, "shareImage sendOk=$sendOk, scene=$scene")
        return if (sendOk) {
            WeChatAuth.StartResult.Ok
        } else {
            WeChatAuth.StartResult.Failed("发送分享请求失败")
        }
    }

    /**
     * The transaction is the type followed by the current epoch milliseconds, such as "img" plus
     * that number; a null type yields the milliseconds alone.
     */
    private fun buildTransaction(type: String?): String {
        return if (type == null) {
            System.currentTimeMillis().toString()
        } else {
            "$type${System.currentTimeMillis()}"
        }
    }
}
