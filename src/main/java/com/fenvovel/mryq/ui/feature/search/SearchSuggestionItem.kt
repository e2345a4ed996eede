/*
 * Renders one search suggestion as a full-width tappable text row inside a lazy grid cell. Its
 * interaction source and click action are kept in the composer's remembered slots. Each call reads
 * these slots in a fixed order, source first and then action, so that order must stay the same on
 * every recomposition.
 */
package com.fenvovel.mryq.ui.feature.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

public class SearchSuggestionItem(
  public val items: List<Any>,
  public val onSuggestionClick: (String) -> Unit,
) {
  @androidx.compose.runtime.Composable
  public operator fun invoke(
    scope: LazyGridItemScope,
    index: Int,
  ) {
    val composer = androidx.compose.runtime.currentComposer
    // The cast throws when the element at index is not a String.
    val item = items[index] as String
    // Interaction source is created once and kept across recompositions
    val rememberedSource = composer.rememberedValue()
    // Composer.Empty means the slot has not been written yet, so a new source is created and
    // stored.
    val isEmpty = rememberedSource === Composer.Empty
    val source = if(isEmpty) {
        val newSource = MutableInteractionSource()
        composer.updateRememberedValue(newSource)
        newSource
      }
      else rememberedSource
    val interactionSource = source as MutableInteractionSource
    // Click action is recreated only when the callback or the item changes
    val actionChanged = composer.changed(onSuggestionClick) or composer.changed(item)
    val rememberedAction = composer.rememberedValue()
    val action = if(actionChanged || rememberedAction === Composer.Empty) {
        val newAction = SearchSuggestionClickAction(onSuggestionClick = onSuggestionClick, item = item)
        composer.updateRememberedValue(newAction)
        newAction
      }
      else rememberedAction
    @Suppress("UNCHECKED_CAST")
    val onClick = action as () -> Unit
    Text(text = item,
        modifier = Modifier.fillMaxWidth().clickable(interactionSource =
        interactionSource, indication = null, onClick = onClick), color = Color(4284900966L), fontSize = 14.sp)
  }
}
