package com.fenvovel.mryq.api.upload

import com.google.gson.annotations.SerializedName

// COS上传信息数据类
data class CosUpload(
    @SerializedName(value = "upload_url", alternate = ["uploadUrl"])
    val upload_url: String,              // 预签名上传URL
    @SerializedName(value = "file_url", alternate = ["fileUrl", "url"])
    val file_url: String,                // 文件访问URL
    val method: String,                  // 上传方法
    val expires_in: Int,                 // 签名过期时间（秒）
)
