// Stand-in for the core library: a hook that can change a contract test's request and the values carried between tests.
package io.ralraro.test.interceptor

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.ReturnValue

sealed interface InterceptResult<out T> {
    data class Processed<T>(val value: ReturnValue<T>) : InterceptResult<T>
    object PassThrough : InterceptResult<Nothing>
}

interface ContractTestInterceptor {
    fun updateRequest(testScenario: Scenario, originalScenario: Scenario, httpRequest: HttpRequest, substitution: Substitution): InterceptResult<HttpRequest>
    fun updateSubstitution(testScenario: Scenario, originalScenario: Scenario, httpResponse: HttpResponse, substitution: Substitution): InterceptResult<Substitution>
}
