package com.fenvovel.mryq.ui.feature.profile

// Default content type for lazy list items
val NullTypeLambda : (Any?) -> Void? = { null }
