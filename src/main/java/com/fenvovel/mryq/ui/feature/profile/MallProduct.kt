/*
 * Describes a mall product by id, name, integer price and image resource.
 */
package com.fenvovel.mryq.ui.feature.profile

data class MallProduct(val id: String, val name: String, val price: Int, val imageRes: Int)
