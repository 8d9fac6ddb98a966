/*
 * Builds an example module and counts the examples for the contract file, then has
 * ExampleFileUpdater write those examples into the spec, validating leniently unless strict is
 * set.
 */
package io.ralraro.openapi.internal.examples.stubs.importing.openapi

import io.ralraro.core.RalraroConfig
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.module.ExampleValidationModule
import io.ralraro.openapi.examples.ExampleFileUpdater
import io.swagger.v3.oas.models.OpenAPI
import java.io.File

/** Writes the examples from a spec's examples directory into the spec; returns how many there were. */
class ExampleImporter(private val contractFile: File, private val ralraroConfig: RalraroConfig, private val parsedOpenApi: OpenAPI?) {
    fun importExamples(strict: Boolean): Int {
        val exampleModule = ExampleModule(ralraroConfig)
        // The count is taken before updating, so it is the number of examples found, not how many
        // were written.
        val count = exampleModule.getExamplesFor(contractFile).size
        ExampleFileUpdater(contractFile, exampleModule, ExampleValidationModule(!strict, ralraroConfig)).updateExamples(null, strict)
        return count
    }
}
