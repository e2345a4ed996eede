package com.fenvovel.mryq.ui.feature.tips

import java.io.File

import kotlinx.coroutines.CoroutineScope

/** 删除封面选择时生成的临时文件 */
internal fun coverTempFileCleanup(tmpFile: File): suspend CoroutineScope.() -> Boolean = {
    tmpFile.delete()
}
