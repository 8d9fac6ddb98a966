/*
 * Handles a Ktor request that imports examples for the contract file the server resolves from the
 * call, using the server's config and parsed OpenAPI. On success it records the contract as
 * imported and replies 200 with the imported stubs; any throwable becomes a 400 reply.
 */
package io.ralraro.openapi.example.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.openapi.internal.examples.stubs.importing.openapi.ExampleImporter
import io.ralraro.openapi.example.server.response.ExampleImportResponse

internal class ExampleImportHandler(
    private val server: ExamplesInteractiveServer
) : suspend (PipelineContext<Unit, ApplicationCall>, Unit) -> Unit {
    override suspend fun invoke(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        try {
            val contractFile = server.getContractFile(context.context)
            val stubsImported = ExampleImporter(
                contractFile,
                server.ralraroConfig,
                server.parsedOpenApi
            ).importExamples(strict = true)

            // Remember that examples for this contract have been imported
            server.importedContracts[contractFile.canonicalPath] = true
            context.context.respond(HttpStatusCode.OK, ExampleImportResponse(stubsImported))
        } catch (e: Throwable) {
            // Catching Throwable means failures in contract lookup or importing all yield 400; a
            // null message is sent as a null error value.
            context.context.respond(HttpStatusCode.BadRequest, mapOf("error" to e.message))
        }
    }
}
