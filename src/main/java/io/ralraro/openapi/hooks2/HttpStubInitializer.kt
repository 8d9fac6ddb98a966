/*
 * Single-method interface whose implementations receive a RalraroConfig together with an HttpStub.
 */
package io.ralraro.openapi.hooks2

import io.ralraro.core.RalraroConfig
import io.ralraro.stub.HttpStub

fun interface HttpStubInitializer {
    fun initialize(config: RalraroConfig, httpStub: HttpStub)
}
