/*
 * A suspend block that takes a coroutine scope and returns at once without doing any work.
 */
package com.fenvovel.mryq.ui.feature.home

import android.content.Context

import kotlinx.coroutines.CoroutineScope

internal class HomeEmptyLaunch(
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {}
}
