/*
 * Draws one cell of a lazy grid of hot-search entries by looking up items[index] and passing it to
 * HotSearchCell. The incoming changed bitmask, with the scope and index checks merged into it,
 * decides whether the cell is recomposed or the composer skips to the group end.
 */
package com.fenvovel.mryq.ui.feature.mall

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function4

@OptIn(InternalComposeApi::class)
class HotSearchGridItem(
    private val items: List<MallHotSearch>,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ): Unit {
        sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        // Track which inputs changed so an unchanged cell can be skipped.
        var dirty = changed
        // With no caller bits for scope (0x6 clear), ask the composer: 0x4 means changed, 0x2
        // means unchanged.
        if (changed and 0x6 == 0) {
            dirty = (if (composer.changed(scope)) 0x4 else 0x2) or changed
        }
        // Index uses bits 0x30 the same way: 0x20 changed, 0x10 unchanged.
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // The body runs unless dirty masked with 0x93 equals 0x92.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(-1117249557, dirty, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)")
            }
            // Index must lie within items; get throws otherwise.
            val item = this.items.get(index)
            composer.startReplaceGroup(-1043368617)
            sourceInformation(composer, "C*144@6148L19:MallSearchScreen.kt#dx65fr")
            HotSearchCell(item, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping keeps the cell's previous output.
            composer.skipToGroupEnd()
        }
    }
}
