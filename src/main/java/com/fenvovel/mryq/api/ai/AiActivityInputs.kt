/*
 * Workflow inputs: des is required, and require_id falls back to its default.
 */
package com.fenvovel.mryq.api.ai

data class AiActivityInputs(
    val des: String,
    val require_id: String = "test_require"
)
