/*
 * Builds the llvm-profdata and llvm-cov command lines for package test configurations, reading
 * both tool locations from the Swift compiler settings. isAvailable gates on a configured
 * toolchain, and the two create methods throw a NullPointerException when the corresponding tool
 * is not resolved in the settings.
 */
package com.jetbrains.swift.swiftpm.execution.coverage

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.jetbrains.cidr.execution.coverage.llvm.LLVMCoverageToolsProvider
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.swift.SwiftCompilerSettings
import com.jetbrains.swift.swiftpm.llvmCov
import com.jetbrains.swift.swiftpm.llvmProfdata
import com.jetbrains.swift.swiftpm.execution.testing.SwiftPackageManagerTestRunConfiguration

class SwiftPackageManagerCoverageToolsProvider : LLVMCoverageToolsProvider {
    /**
     * Fetched through getInstance on every read, never stored in the provider.
     */
    private val settings: SwiftCompilerSettings
        get() = SwiftCompilerSettings.getInstance()

    override fun isAvailable(configuration: RunConfiguration): Boolean {
        return configuration is SwiftPackageManagerTestRunConfiguration && settings.isToolchainConfigured
    }

    override fun createProfdataCommand(configuration: RunConfiguration, environment: CidrToolEnvironment): GeneralCommandLine {
        val llvmProfdata = settings.llvmProfdata!!
        // The command line holds only the executable path; the configuration and environment
        // arguments are ignored.
        return GeneralCommandLine(llvmProfdata.path)
    }

    override fun createCovCommand(configuration: RunConfiguration, environment: CidrToolEnvironment): GeneralCommandLine {
        // Same shape as the profdata command: the tool path is required to be non-null, and no
        // arguments are added.
        val llvmCov = settings.llvmCov!!
        return GeneralCommandLine(llvmCov.path)
    }

    /**
     * Delegates unchanged to the inherited lookup.
     */
    override fun findToolOrNull(toolName: String): GeneralCommandLine? {
        return super.findToolOrNull(toolName)
    }
}
