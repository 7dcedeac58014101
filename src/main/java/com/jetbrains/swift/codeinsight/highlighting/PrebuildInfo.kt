/*
 * Builds a snapshot of the Xcode build parameters for one resolve configuration: SDK name,
 * architecture, workspace path, scheme, build configuration name, derived data and temporary
 * directories. The two public factories differ only in where SDK and architecture come from (an
 * SdkInfo, or the build settings themselves), and both pass into one private builder. That builder
 * reads project metadata and picks a scheme by scoring run configurations against the build
 * configuration's target and destination. Build settings and build configuration are asserted
 * non-null, so the factories throw when the configuration has no Xcode metadata.
 */
package com.jetbrains.swift.codeinsight.highlighting

import com.intellij.execution.RunManager
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.execution.AppCodeRunConfiguration
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.xcode.frameworks.DestinationPair
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration
import com.jetbrains.cidr.xcode.model.XCBuildSettings
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import com.jetbrains.swift.codeinsight.resolve.module.SdkInfo
import java.io.File

data class PrebuildInfo(
    val configuration: OCResolveConfiguration,
    val canonicalSdkName: String,
    val arch: String,
    val workspacePath: String,
    val schemeName: String?,
    val buildConfigurationName: String,
    val derivedDataPath: String,
    val projectTempDir: File?,
    val intermediatesDir: File?,
    val silent: Boolean
) {
    /**
     * Derived from the resolve configuration on each access rather than stored as a field.
     */
    val project: Project
        get() = configuration.project

    companion object {
        /**
         * SDK and architecture come from the given SdkInfo, and the result is always marked
         * silent.
         */
        fun create(configuration: OCResolveConfiguration, sdkInfo: SdkInfo): PrebuildInfo =
            create(configuration, XcodeMetaData.getBuildSettings(configuration)!!, sdkInfo.sdk, sdkInfo.architecture, true)

        /**
         * With no base SDK or no product architectures, the SDK name or architecture becomes an
         * empty string rather than null.
         */
        fun create(configuration: OCResolveConfiguration, silent: Boolean): PrebuildInfo {
            val buildSettings = XcodeMetaData.getBuildSettings(configuration)!!
            return create(
                configuration,
                buildSettings,
                buildSettings.baseSdk?.name.orEmpty(),
                buildSettings.productArchitectures.firstOrNull()?.id.orEmpty(),
                silent
            )
        }

        private fun create(
            configuration: OCResolveConfiguration,
            buildSettings: XCBuildSettings,
            canonicalSdkName: String,
            arch: String,
            silent: Boolean
        ): PrebuildInfo {
            val metaData = XcodeMetaData.getInstance(configuration.project)
            // Prefers the workspace's .xcworkspace file and falls back to the project-or-workspace
            // file; throws if both are null.
            var workspaceFile: VirtualFile = metaData.workspaceFile?.xcWorkspaceFile ?: metaData.projectOrWorkspaceFile!!
            // A project.xcworkspace inside an .xcodeproj bundle is replaced by that bundle, so
            // App.xcodeproj/project.xcworkspace yields the path of App.xcodeproj.
            workspaceFile = workspaceFile.run {
                if (FileUtilRt.fileNameEquals(name, "project.xcworkspace") &&
                    FileUtilRt.extensionEquals(parent.name, "xcodeproj")
                ) {
                    parent
                } else this
            }
            val workspacePath = workspaceFile.path

            val derivedDataPath = metaData.derivedDataDir.absolutePath
            // Null when no run configuration matches the build configuration's target.
            val schemeName = getRunConfiguration(configuration)?.schemeName

            val buildConfiguration = XcodeMetaData.getBuildConfigurationFor(configuration)!!

            return PrebuildInfo(
                configuration,
                canonicalSdkName,
                arch,
                workspacePath,
                schemeName,
                buildConfiguration.name.orEmpty(),
                derivedDataPath,
                buildSettings.getBuildSetting("PROJECT_TEMP_DIR").absoluteFile,
                buildSettings.getBuildSetting("OBJROOT").absoluteFile,
                silent
            )
        }

        private fun getRunConfiguration(config: OCResolveConfiguration): AppCodeRunConfiguration? {
            val buildConfiguration = XcodeMetaData.getBuildConfigurationFor(config)!!
            val destinationPair = XcodeMetaData.getDestinationPairFor(config)
            return getRunConfiguration(buildConfiguration, destinationPair)
        }

        /**
         * The selected run configuration is placed before all others, so it appears twice;
         * maxByOrNull keeps the first highest score, which means a tie goes to the selected
         * configuration.
         */
        private fun getRunConfiguration(buildConfiguration: XCBuildConfiguration, destinationPair: DestinationPair?) : AppCodeRunConfiguration? {
            val runManager = RunManager.getInstance(buildConfiguration.project)

            val selectedConfiguration = runManager.selectedConfiguration
            val candidates = listOfNotNull(selectedConfiguration?.configuration)
                .asSequence()
                .plus(runManager.allConfigurationsList)

            return candidates.mapNotNull { calculateScore(it, buildConfiguration, destinationPair) }
                .maxByOrNull { it.score }
                ?.config
        }

        private data class ScoredRunConfiguration(val config: AppCodeRunConfiguration, val score: Int)

        // Score bits: 1 = same target, 2 = same platform, 4 = same architecture, 8 = same SDK
        private fun calculateScore(
            runConfiguration: RunConfiguration, buildConfiguration: XCBuildConfiguration,
            destinationPair: DestinationPair?
        ): ScoredRunConfiguration? {
            /**
             * Only AppCode run configurations with a scheme can score; all others yield null and
             * are dropped by mapNotNull.
             */
            if (runConfiguration is AppCodeRunConfiguration && runConfiguration.schemeName != null) {
                val rConfig = runConfiguration.configuration
                when {
                    // A different target rules the configuration out entirely; a matching one
                    // starts at 1, which is also the final score when there is no destination
                    // pair.
                    rConfig?.target == buildConfiguration.target -> {
                        var score = 1
                        if (destinationPair != null) {
                            val (dpSdk, dpArch) = destinationPair
                            // Bits are OR-ed across destinations, so one destination matching only
                            // the platform and another also matching the architecture give 1|2|4 =
                            // 7; the loop stops early only on a full match of 15.
                            for (dest in runConfiguration.destinations) {
                                if (dest.sdk.platform == dpSdk?.platform) {
                                    score = score or 2
                                    if (dest.runArchitecture == dpArch) {
                                        score = score or 4
                                        if (dest.sdk == dpSdk) {
                                            score = score or 8
                                            break
                                        }
                                    }
                                }
                            }
                        }
                        return ScoredRunConfiguration(runConfiguration, score)
                    }
                }
            }
            return null
        }
    }
}
