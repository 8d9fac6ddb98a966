/*
 * Contract for preparing a Proxy from a RalraroConfig; DefaultProxyInitializer implements it.
 */
package io.ralraro.openapi.hooks2

import io.ralraro.core.RalraroConfig
import io.ralraro.proxy.Proxy

interface ProxyInitializer {
    fun initialize(config: RalraroConfig, proxy: Proxy)
}
