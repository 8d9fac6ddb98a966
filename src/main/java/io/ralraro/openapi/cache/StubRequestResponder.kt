/*
 * Handles each stub request by converting the Ktor call, recording it in a log message and, unless
 * it is a health check, letting the server try to answer spec-id requests before routing to a
 * virtual service. The service is the fallback one when no contract directory is set; otherwise it
 * is looked up by the spec id header. Failures become bad-request or internal-server-error
 * responses, and the finally block logs the message and calls initLogger after every request.
 */
package io.ralraro.openapi.cache

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.VirtualServiceConfiguration
import io.ralraro.core.log.HttpLogMessage
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.route.modules.HealthCheckModule
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.openapi.util.newLine
import io.ralraro.stub.CouldNotParseRequest
import io.ralraro.stub.HttpStubResponse
import io.ralraro.stub.badRequest
import io.ralraro.stub.internalServerError
import io.ralraro.stub.ktorHttpRequestToHttpRequest
import io.ralraro.stub.respondToKtorHttpResponse

/**
 * Serves a stubbed response for an incoming request, picking the service by the spec id header,
 * and logs the request together with the response.
 */
class StubRequestResponder(val server: MultiSpecStubServer) : suspend (PipelineContext<Unit, ApplicationCall>, Unit) -> Unit {
    override suspend fun invoke(pipelineContext: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val message = HttpLogMessage()
        // Runs before the try block, so anything it throws skips both the error responses and the
        // final logging.
        LicenseResolver.utilize(
            product = LicensedProduct.ENTERPRISE,
            feature = RalraroFeature.MOCK,
            protocols = listOf(RalraroProtocol.HTTP),
            layers = emptySet()
        )

        val call = pipelineContext.context
        try {
            val httpRequest: HttpRequest = ktorHttpRequestToHttpRequest(call)
            message.addRequestWithCurrentTime(httpRequest)

            // Nothing is sent for health-check requests here; the finally block still logs a
            // message holding only the request.
            if (!HealthCheckModule.isHealthCheckRequest(httpRequest)) {
                // A missing header becomes the empty string, which is then used as the key for
                // both the logger and the service lookup.
                val specId = httpRequest.headers[RalraroHeaders.SPEC_ID_HEADER] ?: ""
                // Reassigns the shared logger for this request; initLogger in the finally block
                // sets it back.
                logger = server.loggerFor(specId)

                // handleSpecIdRequest is an extension declared inside the server, hence
                // with(server); a true result means the request was already answered.
                if (!with(server) { pipelineContext.handleSpecIdRequest(specId, message) }) {
                    // Example: with no contract directory every spec id gets the fallback service,
                    // while with one, an unknown id such as "x" yields null and a bad request.
                    val matchedService = when (server.contractDirectory) {
                        null -> server.fallbackService
                        else -> server.virtualServices[specId]
                    }

                    if (matchedService != null) {
                        val result: HttpStubResponse = matchedService.stubResponseFor(httpRequest).response
                        val httpResponse: HttpResponse = result.response
                        respondToKtorHttpResponse(call, httpResponse, result.delayInMilliSeconds)

                        // REQUEST_RESPONSE mode stamps the response with the current time; other
                        // modes log the whole stub response.
                        when (server.logMode) {
                            VirtualServiceConfiguration.VSLogMode.REQUEST_RESPONSE -> message.addResponseWithCurrentTime(result.response)
                            else -> message.addResponse(result)
                        }
                    } else {
                        val httpResponse: HttpResponse = badRequest(
                            "Could not serve the request due to invalid spec or unavailable request handler for the provided request."
                        )
                        message.addResponseWithCurrentTime(httpResponse)
                        respondToKtorHttpResponse(call, httpResponse)
                    }
                }
            }
        } catch (e: ContractException) {
            // The exception's report becomes the response body.
            val httpResponse: HttpResponse = badRequest(e.report())
            message.addResponseWithCurrentTime(httpResponse)
            respondToKtorHttpResponse(call, httpResponse)
        } catch (e: CouldNotParseRequest) {
            val httpResponse: HttpResponse = badRequest("Could not parse request")
            message.addResponseWithCurrentTime(httpResponse)
            respondToKtorHttpResponse(call, httpResponse)
        } catch (e: Throwable) {
            // Body is the cause message, two line breaks, then the full stack trace.
            val httpResponse: HttpResponse = internalServerError(exceptionCauseMessage(e) + newLine() + newLine() + e.stackTraceToString())
            message.addResponseWithCurrentTime(httpResponse)
            respondToKtorHttpResponse(call, httpResponse)
        } finally {
            logger.log(message)
            server.initLogger()
        }
    }
}
