package com.fenvovel.mryq.api.upload

// COS配置信息数据类
data class CosConfig(
    val bucket_name: String,           // 存储桶名称
    val region: String,                // 存储桶所在地域
    val upload_path: String,           // 上传路径
    val max_file_size: Long,           // 最大文件大小
    val allow_types: List<String>? = null,  // 允许的文件类型
)
