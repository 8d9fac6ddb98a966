/*
 * Converts a core Operation into the endpoint request sent to the Insights server, copying its
 * path, method and response code unchanged.
 */
@file:JvmName("OperationRequestMapper")

package io.ralraro.openapi.backwardcompat

import io.ralraro.core.Operation
import io.ralraro.reporter.backwardcompat.dto.OpenApiEndpointOperationRequest

private fun Operation.buildRequest(): OpenApiEndpointOperationRequest {
    return OpenApiEndpointOperationRequest(
        path,
        method,
        responseCode
    )
}

fun toEndpointRequest(operation: Operation): OpenApiEndpointOperationRequest {
    return operation.buildRequest()
}
