/*
 * Holds the workflow reply's data payload, whose outputs may be null.
 */
package com.fenvovel.mryq.api.ai

data class AiActivityData(val outputs: AiActivityOutputs?)
