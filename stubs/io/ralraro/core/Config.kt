// Stand-in for the core library: the project configuration file (ralraro.yaml / ralraro.json).
package io.ralraro.core

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import java.io.File

object Configuration {
    var configFilePath: String = listOf("ralraro.yaml", "ralraro.yml", "ralraro.json").firstOrNull { File(it).exists() } ?: "ralraro.yaml"
}

val configFilePath: String get() = Configuration.configFilePath

enum class ReportFormatterType { TEXT, HTML, CTRF }

data class ReportFormatter(val type: ReportFormatterType = ReportFormatterType.TEXT, val outputDirectory: String = "build/reports/ralraro")

data class ReportConfiguration(val formatters: List<ReportFormatter> = emptyList()) {
    fun getFormatterWithType(type: ReportFormatterType): ReportFormatter? = formatters.firstOrNull { it.type == type }
}

data class Source(val provider: String = "filesystem", val directory: String? = null, val test: List<String>? = null, val stub: List<String>? = null) {
    val stubContracts: List<String> get() = stub.orEmpty()
    val testContracts: List<String> get() = test.orEmpty()
}

data class VirtualServiceConfiguration(
    val host: String? = null, val port: Int? = null, val specs: List<String>? = null,
    val specsDirPath: String? = null, val logsDirPath: String? = null, val logMode: VSLogMode? = null,
    val nonPatchableKeys: Set<String> = emptySet()
) {
    enum class VSLogMode { ALL, REQUEST_RESPONSE }
}

data class RalraroConfig(
    val sources: List<Source> = emptyList(),
    val report: ReportConfiguration? = null,
    val virtualService: VirtualServiceConfiguration = VirtualServiceConfiguration(),
    val attributeSelectionPattern: AttributeSelectionPattern = AttributeSelectionPattern(),
    val stub: StubConfiguration = StubConfiguration(),
    val hooks: Map<String, String> = emptyMap()
) {
    data class AttributeSelectionPattern(val queryParamKey: String = "columns")
    data class StubConfiguration(val includeMandatoryAndRequestedKeysInResponse: Boolean = true)

    val virtualServiceHost: String? get() = virtualService.host
    val virtualServicePort: Int? get() = virtualService.port
    val virtualServiceLogMode: VirtualServiceConfiguration.VSLogMode? get() = virtualService.logMode
    val virtualServiceSpecs: List<String>? get() = virtualService.specs
    val virtualServiceSpecsDirPath: String? get() = virtualService.specsDirPath
    val virtualServiceLogsDirPath: String? get() = virtualService.logsDirPath
    val virtualServiceNonPatchableKeys: Set<String> get() = virtualService.nonPatchableKeys
    val stubIncludeMandatoryAndRequestedKeysInResponse: Boolean get() = stub.includeMandatoryAndRequestedKeysInResponse
    fun attributeSelectionQueryParamKey(): String = attributeSelectionPattern.queryParamKey
}

private val configMapper = ObjectMapper(YAMLFactory()).registerKotlinModule()
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

fun loadRalraroConfigOrNull(path: String = configFilePath): RalraroConfig? =
    File(path).takeIf { it.exists() }?.let { configMapper.readValue(it, RalraroConfig::class.java) }

fun loadRalraroConfigIfAvailableElseDefault(path: String = configFilePath): RalraroConfig = loadRalraroConfigOrNull(path) ?: RalraroConfig()
