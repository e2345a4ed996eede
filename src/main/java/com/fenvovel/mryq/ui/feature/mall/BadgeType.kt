/*
 * Defines three badge tiers, with ordinal order SUPREME, DIAMOND, then GOLD.
 */
package com.fenvovel.mryq.ui.feature.mall

enum class BadgeType { SUPREME, DIAMOND, GOLD }
