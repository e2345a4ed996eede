package com.fenvovel.mryq.api.upload

// COS上传信息响应数据包装类
data class CosUploadInfoData(
    val config: CosConfig,
    val upload: CosUpload
)
