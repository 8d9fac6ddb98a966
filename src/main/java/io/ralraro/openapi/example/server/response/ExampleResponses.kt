package io.ralraro.openapi.example.server.response

import java.io.File

/** How many examples an import wrote into the spec. */
data class ExampleImportResponse(val stubsImported: Int)

/** The generated example files and the share of the spec's operations that now have examples. */
data class GenerateExampleResponse(val examples: List<String>, val coverage: Int, val baseDirectory: String? = null) {
    companion object {
        fun from(examples: List<File>, coverage: Int, baseDirectory: File?): GenerateExampleResponse =
            GenerateExampleResponse(examples.map { file -> baseDirectory?.let { file.relativeTo(it).path } ?: file.path }, coverage, baseDirectory?.path)
    }
}
