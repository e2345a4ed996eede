/*
 * Enumerates three media kinds, in this order: None, Image and Video.
 */
package com.fenvovel.mryq.ui.feature.activity

internal enum class ActivityMediaType { None, Image, Video }
