/*
 * One tag name and its count, as listed in ReviewSummary.tags.
 */
package com.fenvovel.mryq.ui.feature.activity

data class TagCount(val name: String, val count: Int)
