package io.ralraro.openapi.example.server.request

import java.io.File

/** Asks for examples of one operation, or schema-based examples. */
data class GenerateExampleRequest(
    val method: String = "",
    val path: String = "",
    val responseStatusCode: Int = 200,
    val reqContentType: String? = null,
    val resContentType: String? = null,
    val bulkMode: Boolean = false,
    val isSchemaBased: Boolean = false
)

/** New content for an existing example file. */
data class SaveExampleRequest(val exampleFile: String, val exampleContent: String)

/** The example file to fix. */
data class FixExampleRequest(val exampleFile: File)

/** The example file to validate. */
data class ValidateExampleRequest(val exampleFile: String)
