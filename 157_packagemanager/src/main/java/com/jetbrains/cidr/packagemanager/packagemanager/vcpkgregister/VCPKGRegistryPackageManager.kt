/*
 * Lists the ports of a local vcpkg-style registry directory together with their descriptions.
 * query and allPackages both take the list of (version, package map) pairs from getBaseline and
 * pick one pair. query always uses the last pair, while allPackages uses the configurator's
 * current version when it is present. Each port in the chosen map becomes a
 * VCPKGDescriptionPackage whose description is looked up in two steps. First, getCast reads the
 * port's version file to find the directory for that version, and then that directory's vcpkg.json
 * supplies the description. allPackages also stores its list in packages.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkgregister

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.progress.ProgressIndicator
import com.jetbrains.cidr.packagemanager.calling.CallEngineStatus
import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.PackageNameWithTriplet
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGDescriptionPackage
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGPortBaseline
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGPortPackageFull
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGPortPackageFullVersion
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGPortPackagesFull
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGTripletPackage
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGVersionWithPort
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkgregister.manifest.VCPKGConfiguratorModificator
import java.nio.file.Files
import java.nio.file.Path

class VCPKGRegistryPackageManager(var name: String, val path: Path) {
    /**
     * Holds null until allPackages sets it, and allPackages is the only method here that writes
     * it.
     */
    val packages: AtomicProperty<List<DisplayableDependencyPackage>?> = AtomicProperty(null)
    /**
     * Reports success with value true without reading the registry.
     */
    fun start(): CallEngineStatus<Boolean> {
        return CallEngineStatus(true)
    }

    fun query(text: String): CallEngineStatus<List<VCPKGDescriptionPackage>> {
        val packagesByBaseline = getBaseline()
        // A null result means the baseline could not be built, so its problem is passed on with no
        // result.
        if (packagesByBaseline.result == null) {
            return CallEngineStatus(problem = packagesByBaseline.problem)
        }
        if (packagesByBaseline.result!!.isEmpty()) {
            return CallEngineStatus(listOf())
        }
        // Only the last pair's packages are searched, so ports found only in earlier pairs are
        // never returned.
        val lastVersion = packagesByBaseline.result!!.last()
        val lastVersionPackages = lastVersion.second

        // Blank text, whether empty or whitespace only, returns every package of the last pair
        // without filtering.
        if (text.isBlank())
            return CallEngineStatus(
                lastVersionPackages.values.map {
                    // Each package costs two file reads for its description. A missing description
                    // becomes "" instead of dropping the package.
                    VCPKGDescriptionPackage(
                        it.name,
                        it.version,
                        getDescriptionOfPackage(VCPKGDescriptionPackage(it.name, it.version, "")) ?: ""
                    )
                }
            )
        return CallEngineStatus(
            lastVersionPackages.entries.mapNotNull {
                // The filter is a case-sensitive substring test on the map key. For example, "zli"
                // matches the key "zlib" but "ZLI" does not.
                if (it.key.contains(text)) {
                    VCPKGDescriptionPackage(
                        it.value.name,
                        it.value.version,
                        getDescriptionOfPackage(VCPKGDescriptionPackage(it.value.name, it.value.version, "")) ?: ""
                    )
                } else {
                    null
                }
            }
        )
    }

    fun allPackages(
        indicator: ProgressIndicator?,
        configuratorModificator: VCPKGConfiguratorModificator
    ): CallEngineStatus<List<VCPKGDescriptionPackage>> {
        val packagesByBaseline = getBaseline()
        if (packagesByBaseline.result == null) {
            return CallEngineStatus(problem = packagesByBaseline.problem)
        }
        if (packagesByBaseline.result!!.isEmpty()) {
            return CallEngineStatus(listOf())
        }
        // If currentVersion is set but no pair has that first value, this falls back to the last
        // pair, the same as query.
        val lastVersion = if (configuratorModificator.currentVersion != null) {
            packagesByBaseline.result!!.find { it.first == configuratorModificator.currentVersion }
                ?: packagesByBaseline.result!!.last()
        } else {
            packagesByBaseline.result!!.last()
        }
        val lastVersionPackages = lastVersion.second
        val result = lastVersionPackages.values.map {
            VCPKGDescriptionPackage(
                it.name,
                it.version,
                getDescriptionOfPackage(VCPKGDescriptionPackage(it.name, it.version, "")) ?: ""
            )

        }
        // packages is set only once the whole list is built, so observers never see a partial
        // list.
        packages.set(result)
        return CallEngineStatus(result)
    }

    fun install(): CallEngineStatus<Boolean> {
        TODO()
    }

    fun isInstalled(): CallEngineStatus<Boolean> {
        TODO()
    }

    fun getBaseline(): CallEngineStatus<VCPKGPortBaseline?> {
        TODO()
    }

    /**
     * Collects every version entry of one port from its version file. Any exception inside
     * runCatching yields null, including a version that getPairVersion cannot parse (the !!
     * throws).
     */
    private fun getCast(nameOfPackage: String): VCPKGPortPackageFull? {

        return kotlin.runCatching {
            val objectMapper = ObjectMapper()
            // The folder is the name's first character plus "-", so "zlib" resolves to
            // versions/z-/zlib.json. An empty name throws in substring and so ends as null.
            val file =
                path.resolve("versions").resolve("${nameOfPackage.substring(0, 1)}-").resolve("${nameOfPackage}.json")
            if (!Files.exists(file)) {
                return null
            }

            // A root that is not a JSON object fails this cast and gives null.
            val node: ObjectNode = objectMapper.readTree(file.toFile()) as ObjectNode

            val pkg = VCPKGPortPackageFull()
            (node["versions"] as ArrayNode).forEach {
                it as ObjectNode
                pkg.add(
                    VCPKGPortPackageFullVersion(
                        nameOfPackage, VCPKGVersionWithPort.getPairVersion(
                            it["version"].asText(),
                            it["port-version"]?.asText()
                        )!!, it["path"].asText()
                    )
                )
            }
            pkg
        }.getOrNull()
    }

    fun getCasts(progressIndicator: ProgressIndicator?): CallEngineStatus<VCPKGPortPackagesFull> {
        TODO()
    }

    fun getPorts(progressIndicator: ProgressIndicator?): CallEngineStatus<Map<String, List<VCPKGPortPackageFullVersion>>> {
        TODO()
    }

    private fun getDescriptionOfPackage(pkgFromButton: DisplayableDependencyPackage): String? {
        // Yields null when the port file is missing or no listed version equals the package's
        // version.
        val portVersions = getPathOfPackage(pkgFromButton) ?: return null

        // Joins vcpkg.json onto the port directory string produced by getPathOfPackage.
        val pathToFile = Path.of(portVersions).resolve("vcpkg.json")
        if (!Files.exists(pathToFile)) {
            return null
        }

        try {
            val objectMapper = ObjectMapper()

            val node: ObjectNode = objectMapper.readTree(pathToFile.toFile()) as ObjectNode
            // A manifest without a description field gives null, which callers turn into "".
            return node["description"]?.asText()

        } catch (e: Exception) {
            // Any read, parse or cast failure is treated as "no description" rather than an error.
            return null
        }
    }

    private fun getPathOfPackage(pkgFromButton: DisplayableDependencyPackage): String? {
        // The first version whose value equals the package's version is used. replace substitutes
        // every "$" in its path, not just a leading one.
        val cast = getCast(pkgFromButton.name) ?: return null
        // "$" in a port path stands for the registry root
        return cast.find { it.version == pkgFromButton.version }
            ?.path?.replace("\$", path.toAbsolutePath().toString())
    }

    fun installPackage(
        pkg: DisplayableDependencyPackage,
        triplet: String?,
        vcpkgPackageManager: VCPKGPackageManager,
        progressIndicator: ProgressIndicator
    ): CallEngineStatus<Pair<List<VCPKGTripletPackage>, String?>> {
        TODO()
    }

    fun removePackage(
        pkg: DisplayableDependencyPackage,
        triplet: String?,
        recursive: Boolean,
        vcpkgPackageManager: VCPKGPackageManager,
        progressIndicator: ProgressIndicator
    ): CallEngineStatus<List<PackageNameWithTriplet>> {
        TODO()
    }

    fun upgradePackages(
        pkg: DisplayableDependencyPackage,
        triplet: String?,
        vcpkgPackageManager: VCPKGPackageManager,
        it: ProgressIndicator
    ): CallEngineStatus<List<VCPKGTripletPackage>> {
        TODO()
    }
}
