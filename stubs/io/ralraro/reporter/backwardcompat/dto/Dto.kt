// Stand-in for the core library: the messages exchanged with the usage-insights server.
package io.ralraro.reporter.backwardcompat.dto

data class OpenApiEndpointOperationRequest(val path: String, val method: String, val responseCode: Int)
data class ConsumerOfEndpointRequest(val centralRepoUrl: String, val specFilePath: String, val operations: List<OpenApiEndpointOperationRequest>)
data class OperationUsageResponse(val path: String, val method: String, val responseCode: Int, val usedBy: Int)
