/*
 * Holds the nullable activity details inside the workflow's outputs object.
 */
package com.fenvovel.mryq.api.ai

data class AiActivityOutputs(val activity_details: AiActivityDetails?)
