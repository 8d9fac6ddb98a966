// Stand-in for the core library's client of the usage-insights server. No such server is reachable from
// this build, so it answers with no usage data (null), which callers treat as an unknown verdict.
package io.ralraro.reporter.api.client

import io.ralraro.license.core.LicenseV3
import io.ralraro.reporter.backwardcompat.dto.ConsumerOfEndpointRequest
import io.ralraro.reporter.backwardcompat.dto.OperationUsageResponse

class BackwardCompatApi {
    fun checkCompatibility(request: ConsumerOfEndpointRequest, license: LicenseV3): List<OperationUsageResponse>? = null
}
