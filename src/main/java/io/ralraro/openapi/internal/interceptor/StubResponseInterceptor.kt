/*
 * Adjusts contract tests that carry a stub example. Before a request is sent, the original
 * scenario's substitutions are resolved into it. After the response arrives, the stub's expected
 * response and the actual response, both with lowercased header names, feed the substitution store
 * update. An error in that update is returned as a processed exception rather than thrown.
 */
package io.ralraro.openapi.internal.interceptor

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.test.interceptor.ContractTestInterceptor
import io.ralraro.test.interceptor.InterceptResult

class StubResponseInterceptor : ContractTestInterceptor {

    override fun updateRequest(
        testScenario: Scenario,
        originalScenario: Scenario,
        httpRequest: HttpRequest,
        substitution: Substitution
    ): InterceptResult<HttpRequest> = InterceptResult.Processed(
        originalScenario.resolveRequestSubstitutions(httpRequest, substitution)
    )

    override fun updateSubstitution(
        testScenario: Scenario,
        originalScenario: Scenario,
        httpResponse: HttpResponse,
        substitution: Substitution
    ): InterceptResult<Substitution> {
        // The interceptor does nothing through PassThrough when the scenario has no example row,
        // no scenario stub, or no stub response.
        val stubResponse = testScenario.exampleRow?.scenarioStub?.response() ?: return InterceptResult.PassThrough
        // Any exception from the store update still produces Processed, carrying HasException, so
        // the caller receives the error as a result instead of an unwinding exception.
        return runCatching {
            val updated = substitution.upsertStoreUsing(
                stubResponse.lowerCaseHeadersJson(),
                httpResponse.lowerCaseHeadersJson(),
                originalScenario.resolver
            )
            InterceptResult.Processed(HasValue(updated))
        }.getOrElse { exception -> InterceptResult.Processed(HasException(exception)) }
    }

    // Header names are compared case-insensitively, so they are normalised before conversion to JSON
    private fun HttpResponse.lowerCaseHeadersJson(): JSONObjectValue {
        return this.copy(headers = this.headers.mapKeys { it.key.lowercase() }).toJSON()
    }
}
