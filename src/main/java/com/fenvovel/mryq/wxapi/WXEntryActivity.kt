/*
 * Activity that WeChat opens to deliver the result of a SendAuth login request. Its context and
 * resources go through FontScaleContext, and onCreate builds the IWXAPI. Every arriving intent is
 * passed to handleIntent, which calls back onResp. onResp turns the response into a
 * WeChatAuthEvent, hands it to WeChatAuth.notifyAuthResult and finishes, so the activity keeps no
 * state beyond api.
 */
package com.fenvovel.mryq.wxapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.fenvovel.mryq.utils.FontScaleContext
import com.fenvovel.mryq.wechat.WeChatAuth
import com.fenvovel.mryq.wechat.WeChatAuthEvent

/**
 * Entry Activity for WeChat to return the authorization code.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * Assigned in onCreate, which runs before onNewIntent can reach it.
     */
    private lateinit var api: IWXAPI

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(FontScaleContext.wrap(newBase))
    }

    override fun getResources(): Resources =
        super.getResources().also { FontScaleContext.applyToResources(it, this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FontScaleContext.applyToContext(this)
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the latest callback intent.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
        // Handle requests from WeChat if needed
    }

    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp) {
            // ERR_OK alone is not enough; a null or blank code falls through to the error path.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK && !resp.code.isNullOrBlank()) {
                Log.d("WXEntryActivity", "WeChat Auth Code received")
                WeChatAuth.notifyAuthResult(this, WeChatAuthEvent.Success(resp.code))
                finish()
                return
            }

            // An ERR_OK that reaches here had no usable code and gets a fixed message; other codes
            // are mapped by mapAuthError.
            val message = when {
                resp.errCode == BaseResp.ErrCode.ERR_OK -> "网络异常"
                else -> WeChatAuth.mapAuthError(resp.errCode, resp.errStr)
            }
            Log.w(
                "WXEntryActivity",
                "WeChat auth failed: errCode=${resp.errCode}, errStr=${resp.errStr}, reason=$message",
            )
            WeChatAuth.notifyAuthResult(this, WeChatAuthEvent.Error(resp.errCode, message))
        } else {
            Log.w("WXEntryActivity", "Unexpected WeChat response: ${resp.javaClass.name}")
        }
        // Closes the activity after an error or an unknown response type; the success path has
        // already finished and returned.
        finish()
    }
}
