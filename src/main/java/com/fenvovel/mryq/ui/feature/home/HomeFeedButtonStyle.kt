/*
 * Defines the two visual styles that a HomeFeedCardButton can take.
 */
package com.fenvovel.mryq.ui.feature.home

enum class HomeFeedButtonStyle { Primary, Secondary }
