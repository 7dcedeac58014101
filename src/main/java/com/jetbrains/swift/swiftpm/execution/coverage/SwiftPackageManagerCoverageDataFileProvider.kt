/*
 * Locates the JSON coverage file that a Swift package test run leaves under the workspace build
 * root, so shared coverage code can find, check and delete it. All three public path methods go
 * through one private resolver, so they agree on the file and all treat an unknown build root as
 * no data.
 */
package com.jetbrains.swift.swiftpm.execution.coverage

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.execution.coverage.CidrCoverageDataFileProvider
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import com.jetbrains.swift.swiftpm.execution.testing.SwiftPackageManagerTestRunConfiguration
import java.io.File

class SwiftPackageManagerCoverageDataFileProvider : CidrCoverageDataFileProvider() {
    /**
     * The runner id is ignored; only the configuration type decides.
     */
    override fun isAvailable(configuration: RunConfiguration, coverageRunnerId: String): Boolean {
        return configuration is SwiftPackageManagerTestRunConfiguration
    }

    override fun getLocalCoverageDataPath(configuration: RunConfiguration): String? = getCoverageDataPath(configuration)?.path

    /**
     * A null build root counts as no coverage data rather than an error.
     */
    override fun isCoverageDataExist(configuration: RunConfiguration, environment: CidrToolEnvironment): Boolean =
        getCoverageDataPath(configuration)?.exists() ?: false

    /**
     * When no path resolves, nothing is deleted.
     */
    override fun deleteCoverageData(configuration: RunConfiguration, environment: CidrToolEnvironment) {
        getCoverageDataPath(configuration)?.let { FileUtil.delete(it) }
    }

    private fun getCoverageDataPath(configuration: RunConfiguration): File? {
        // The workspace is fetched on each call, so a changed build root is picked up the next
        // time.
        val workspace = SwiftPackageManagerWorkspace.getInstance(configuration.project)

        // Resolves to <buildRoot>/debug/codecov/<name>.json, e.g.
        // "/p/.build/debug/codecov/Foo.json". A null build root returns null, but a null state or
        // name throws.
        return workspace.buildRoot?.let { File(File(File(it, "debug"), "codecov"), "${workspace.state!!.name!!}.json") }
    }
}
