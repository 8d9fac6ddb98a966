/*
 * Ktor route handler that overwrites one existing example file with the content sent in the
 * request. It writes only when the file exists and its canonical path lies under the contract's
 * first example directory. After a write it sets the contract's shared flag to false and replies
 * 200; any refusal or failure inside the try is answered as 500 with the cause message.
 */
package io.ralraro.openapi.example.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.utilities.Utilities
import io.ralraro.openapi.example.server.request.SaveExampleRequest
import java.io.File
import java.io.FileNotFoundException
import kotlin.reflect.typeOf

internal class ExampleUpdateHandler(
    private val server: ExamplesInteractiveServer
) : suspend (PipelineContext<Unit, ApplicationCall>, Unit) -> Unit {
    override suspend fun invoke(context: PipelineContext<Unit, ApplicationCall>, subject: Unit) {
        val call = context.context
        // Body parsing runs before the try, so a failure here propagates instead of becoming the
        // 500 reply.
        val saveRequest = call.receiveNullable<SaveExampleRequest>() ?: throw CannotTransformContentToTypeException(typeOf<SaveExampleRequest>())
        val openApiFile = server.getContractFile(call)
        try {
            // Check if the file exists in the spec's examples directory
            val file = File(saveRequest.exampleFile)
            // Both sides are canonicalized before File.startsWith compares path components, so
            // paths using ".." or links that resolve outside the example directory are refused.
            if (file.exists() && file.canonicalFile.startsWith(server.exampleModule.getFirstExampleDir(openApiFile).canonicalFile)) {
                // Write the new content to the file
                file.writeText(saveRequest.exampleContent)
                server.contractFileFlags[openApiFile.canonicalPath] = false
                call.respond(HttpStatusCode.OK, "File and content updated successfully!")
            } else {
                // A missing file and a file outside the directory both land here and are reported
                // the same way.
                throw FileNotFoundException()
            }
        } catch (e: Exception) {
            call.respond(HttpStatusCode.InternalServerError, Utilities.exceptionCauseMessage(e))
        }
    }
}
