// Stand-in for the core library's recording proxy. No command of this tool starts one; the stand-in only
// keeps the request interceptors that hooks register on it.
package io.ralraro.proxy

import io.ralraro.core.RalraroConfig
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.stub.InterceptorResult

class Proxy {
    val requestInterceptors = mutableListOf<Pair<String, (JSONObjectValue) -> InterceptorResult<JSONObjectValue>>>()

    fun registerRequestInterceptor(name: String, interceptor: (JSONObjectValue) -> InterceptorResult<JSONObjectValue>) {
        requestInterceptors.add(name to interceptor)
    }
}

interface ProxyInitializer {
    fun initialize(ralraroConfig: RalraroConfig, proxy: Proxy)
}
