/*
 * Registers a POST endpoint that reads a JSON body, hands its specsDir to the supplied resolver
 * and replies 200 with the resolver's result. Every failure except coroutine cancellation becomes
 * a 400 carrying an error message.
 */
package io.ralraro.openapi.internal.application.vs

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ralraro.openapi.internal.application.vs.dto.SpecDirectoryRegistration
import io.ralraro.openapi.internal.application.vs.dto.SpecDirectoryRegistrationRequest
import java.nio.file.InvalidPathException
import kotlin.reflect.typeOf
import kotlinx.coroutines.CancellationException

const val SPEC_DIRECTORIES_PATH = "/_ralraro/virtual-service/spec-directories"

fun Route.registerSpecDirectoryRoute(specsDirResolver: (String) -> SpecDirectoryRegistration) {
    post(SPEC_DIRECTORIES_PATH) {
        try {
            // A null body is turned into CannotTransformContentToTypeException, which Ktor derives
            // from BadRequestException, so it reaches the same 400 branch as malformed JSON.
            val request = call.receiveNullable<SpecDirectoryRegistrationRequest>()
                ?: throw CannotTransformContentToTypeException(typeOf<SpecDirectoryRegistrationRequest>())
            call.respond(HttpStatusCode.OK, specsDirResolver(request.specsDir))
        } catch (e: CancellationException) {
            // Rethrown so the catch-all branch below cannot swallow coroutine cancellation.
            throw e
        } catch (e: BadRequestException) {
            call.respond(HttpStatusCode.BadRequest, mapOf("error" to "Expected a JSON object containing specsDir"))
        } catch (e: InvalidPathException) {
            call.respond(HttpStatusCode.BadRequest, mapOf("error" to "specsDir is not a valid directory path"))
        } catch (e: Exception) {
            // Any other failure, including resolver errors, reports its own message, with fixed
            // text when the message is null.
            call.respond(HttpStatusCode.BadRequest, mapOf("error" to (e.message ?: "Could not register specsDir")))
        }
    }
}
