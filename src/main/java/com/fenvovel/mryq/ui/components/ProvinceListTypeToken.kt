/*
 * Gson type token that keeps the generic List<ProvinceJson> type for deserialization.
 */
package com.fenvovel.mryq.ui.components

import com.google.gson.reflect.TypeToken

private class ProvinceListTypeToken : TypeToken<List<ProvinceJson>>()
