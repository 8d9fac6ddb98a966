// Stand-in for the core library's licence client. It has no licence server behind it and always refuses:
// every use and every licence lookup raises LicenseException. No key, setting or date changes that.
package io.ralraro.license.core

enum class LicensedProduct { OPEN_SOURCE, ENTERPRISE }
enum class RalraroFeature { MOCK, TEST, EXAMPLES_EXPORTED, EXAMPLES_FIXED, EXAMPLES_IMPORTED }
enum class RalraroProtocol { HTTP }
enum class LicenseType { TRIAL, PAID }

class LicenseException(message: String) : RuntimeException(message)

interface LicenseV1
interface LicenseV3 : LicenseV1 { val licenseType: LicenseType }

object LicenseResolver {
    private const val REFUSAL = "No valid licence: this build has no licence server, so licensed features are refused"

    fun utilize(product: LicensedProduct, feature: RalraroFeature, protocols: List<RalraroProtocol>, layers: Set<String>) {
        throw LicenseException("$REFUSAL ($product $feature)")
    }

    fun license(): LicenseV1 = throw LicenseException(REFUSAL)
}
