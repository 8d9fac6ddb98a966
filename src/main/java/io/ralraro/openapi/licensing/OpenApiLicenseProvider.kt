/*
 * Describes this tool as an enterprise licensed product, identified by the group, name and version
 * from VersionInfo.
 */
package io.ralraro.openapi.licensing

import io.ralraro.enterprise.openapi.VersionInfo
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.providers.LicensedProductProvider

class OpenApiLicenseProvider : LicensedProductProvider(
    10,
    LicensedProduct.ENTERPRISE,
    VersionInfo.group,
    VersionInfo.name,
    VersionInfo.version
)
