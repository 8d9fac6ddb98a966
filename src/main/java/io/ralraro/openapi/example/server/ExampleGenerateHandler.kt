/*
 * Ktor route handler that reads a generate-example request body and asks the server's generation
 * module for examples, using schema-based generation when the request's flag is set and the
 * regular generator otherwise. When at least one example comes back, the contract's entry in the
 * shared flag map is set to false. It then replies 200 with the examples, the contract's coverage
 * and the server's response config. Failures inside the try, including an unreadable body, are
 * answered as 500 with the exception's cause message.
 */
package io.ralraro.openapi.example.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.utilities.Utilities
import io.ralraro.openapi.example.server.request.GenerateExampleRequest
import io.ralraro.openapi.example.server.response.GenerateExampleResponse
import kotlin.reflect.typeOf

internal class ExampleGenerateHandler(
    private val server: ExamplesInteractiveServer
) : suspend (PipelineContext<Unit, ApplicationCall>, Unit) -> Unit {
    override suspend fun invoke(context: PipelineContext<Unit, ApplicationCall>, subject: Unit) {
        val call = context.context
        val contractFile = server.getContractFile(call)
        try {
            // A missing body is raised as the same exception an unparsable body would raise, so
            // both reach the 500 reply below.
            val request = call.receiveNullable<GenerateExampleRequest>() ?: throw CannotTransformContentToTypeException(typeOf<GenerateExampleRequest>())
            val module = server.exampleGenerationModule(contractFile)
            val examples = if(request.isSchemaBased) {
                module.generateSchemaBasedExamples(contractFile, request.path, request.method)
            } else {
                // This call takes method before path, the reverse of the schema-based call above.
                module.generateExamples(contractFile, request.method, request.path, request.responseStatusCode, request.reqContentType, request.resContentType, request.bulkMode, server.generationOptions)
            }

            if (examples.isNotEmpty()) {
                // The map is keyed by the contract's canonical path; an empty result leaves the
                // existing flag untouched.
                server.contractFileFlags[contractFile.canonicalPath] = false
            }
            // Coverage is read after generation has run.
            val coverage = server.coverageOf(contractFile)
            val payload = GenerateExampleResponse.from(examples, coverage, server.exampleResponseConfig)

            call.respond(HttpStatusCode.OK, payload)
        } catch (exception: Exception) {
            call.respond(HttpStatusCode.InternalServerError, mapOf("error" to Utilities.exceptionCauseMessage(exception)))
        }
    }
}
