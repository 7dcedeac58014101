/*
 * Collects what one Xcode build needs from a run configuration: scheme, configuration name, build
 * settings, SDK variant and destination. The companion's createFrom reads the project model inside
 * a read action and throws ExecutionException when no scheme is set. Build properties start from
 * the caller's custom map. Unless the workspace lets targets decide build locations, absolute
 * SYMROOT and OBJROOT paths are added next, and then every external provider's properties.
 */
package com.jetbrains.cidr.execution.build

import com.intellij.execution.ExecutionException
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtil
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.execution.BuildConfiguration
import com.jetbrains.cidr.xcode.XCLog
import com.jetbrains.cidr.xcode.model.PBXProjectFile
import com.jetbrains.cidr.xcode.model.XCWorkspaceFile
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import java.io.File

data class XcodeBuildData(
  val buildAction: XcodeBuildAction,
  val projectFile: PBXProjectFile,
  val xcodeMetaData: XcodeMetaData,
  val scheme: String,
  val configuration: String,
  val buildProperties: Map<String, String>,
  var sdkVariant: String?,
  val destinationPlatformId: String,
  val destinationId: String?,
  val destinationArch: String?
) {
  companion object {
    /**
     * A null workspace or missing location settings gives false, so createFrom then sets up the
     * build paths itself.
     */
    internal fun targetDirectoryDefinedInProject(workspace: XCWorkspaceFile?): Boolean {
      // if location settings are determined by target, build directory is determined by project setting
      return workspace?.buildLocationSettings?.isDeterminedByTarget == true
    }

    @Throws(ExecutionException::class)
    fun createFrom(buildAction: XcodeBuildAction, configuration: BuildConfiguration, customProperties: Map<String, String>) =
      ApplicationManager.getApplication().runReadAction(ThrowableComputable<XcodeBuildData, ExecutionException> {
        val scheme = configuration.schemeName
        if (scheme == null) {
          XCLog.LOG.error("Scheme is not specified for build configuration: $configuration")
          // The error is logged before throwing, so the missing scheme is recorded as well as
          // shown in the dialog message.
          throw ExecutionException(AppCodeBundle.message("dialog.message.scheme.not.specified.for.build.configuration", configuration.displayString))
        }

        val xcodeMetaData = XcodeMetaData.getInstance(configuration.project)

        val buildProperties = customProperties.toMutableMap()

        if (!targetDirectoryDefinedInProject(xcodeMetaData.workspaceFile)) {
          // A relative value is resolved against the project file's base directory, so "build"
          // under base /p becomes /p/build. A setting with no string value adds nothing.
          fun setupPathFor(buildSettingName: String): String? = configuration.getBuildSetting(buildSettingName)
            .string
            ?.let { buildDirectory ->
              val absoluteBuildDirectory =
                when {
                  FileUtil.isUnixAbsolutePath(buildDirectory) -> buildDirectory
                  else -> File(VfsUtil.virtualToIoFile(configuration.projectFile.baseDir), buildDirectory).absolutePath
                }
              // This overwrites a custom property of the same name.
              buildProperties.put(buildSettingName, absoluteBuildDirectory)
            }
          // resolve the build directories against the project base directory
          setupPathFor("SYMROOT")
          setupPathFor("OBJROOT")
        }

        val externalBuildProviders = XcodeExternalBuildProvider.EP_NAME.extensions()
        for (externalBuildProvider in externalBuildProviders) {
          // Providers are applied in order, so for a duplicate key the later provider wins over
          // earlier providers, custom values and resolved paths.
          buildProperties.putAll(externalBuildProvider.additionalBuildProperties)
        }

        val arch: String?
        val deviceId: String?
        val sdk = configuration.platform

        // macOS builds carry an architecture and no device. Other platforms carry the simulator
        // UDID, or else the device identifier, and no architecture.
        if (sdk.isMacOS) {
          arch = configuration.runArchitecture.toString()
          deviceId = null
        }
        else {
          deviceId = configuration.destination.simulator?.udid ?: configuration.destination.device?.deviceIdentifier
          arch = null
        }

        return@ThrowableComputable XcodeBuildData(
          buildAction,
          configuration.projectFile,
          xcodeMetaData,
          scheme,
          configuration.configurationName,
          buildProperties,
          configuration.sdk.variant,
          sdk.familyIdentifier,
          deviceId,
          arch
        )
      })
  }
}
