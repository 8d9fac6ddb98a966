/*
 * Normalizes a ScenarioStub so empty bodies are represented as NoBodyValue on both sides.
 */
package io.ralraro.openapi.examples3

import io.ralraro.core.NoBodyValue
import io.ralraro.core.value.EmptyString
import io.ralraro.mock.ScenarioStub

// Replaces empty-string request and response bodies with NoBodyValue
fun ScenarioStub.normalizeEmptyBodies(): ScenarioStub {
    // The !== check is a reference comparison, so only the EmptyString object itself is replaced.
    return this
        .updateRequest(this.request.updateBody(this.request.body.takeIf { it !== EmptyString } ?: NoBodyValue))
        .updateResponse(this.response.updateBody(this.response.body.takeIf { it !== EmptyString } ?: NoBodyValue))
}
