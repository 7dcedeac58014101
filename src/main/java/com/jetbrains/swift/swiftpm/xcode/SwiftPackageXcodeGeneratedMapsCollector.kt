/*
 * Gathers module map files for a resolve configuration from a subdirectory of the project's
 * derived intermediates build directory into a set supplied by the caller. collectModuleMapsTo
 * asks getModuleMapsDir for that directory and adds each file in it whose extension is
 * "modulemap". No files are added when the build directory is unknown or the path is not a
 * directory. The subdirectory name depends on the Xcode version.
 */
package com.jetbrains.swift.swiftpm.xcode

import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.jetbrains.apple.sdk.AppleSdkBase
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.xcode.Xcode
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import com.jetbrains.swift.module.SwiftOCResolveConfigurationSdkInfoExtractor
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import com.jetbrains.swift.swiftpm.sourcekit.SwiftPackageModuleMapsCollector
import java.io.File

internal class SwiftPackageXcodeGeneratedMapsCollector : SwiftPackageModuleMapsCollector {

  override fun collectModuleMapsTo(result: MutableSet<File>, configuration: OCResolveConfiguration) {
    val moduleMapsDir = getModuleMapsDir(configuration)
    // listFiles can return null when the directory cannot be read, and the directory itself may be
    // null. Both fall back to an empty array, so the loop simply does nothing.
    for (file in moduleMapsDir?.listFiles() ?: arrayOf()) {
      if (FileUtil.extensionEquals(file.absolutePath, "modulemap")) {
        result.add(file)
      }
    }
  }

  private fun getModuleMapsDir(configuration: OCResolveConfiguration): File? {
    val metadata = XcodeMetaData.getInstance(configuration.project)
    val intermediatesBuildDir = metadata.derivedIntermediatesBuildDir
    if (intermediatesBuildDir != null) {
      val dir = intermediatesBuildDir
      val mapsSubdir = run {
        val sdk = SwiftOCResolveConfigurationSdkInfoExtractor.getSdk(configuration)
        // From Xcode 12 the platform name is appended directly to the folder name, giving for
        // example "GeneratedModuleMaps-iphoneos". A null name becomes "" through notNullize, which
        // leaves plain "GeneratedModuleMaps". Older versions use a nested folder such as
        // "GeneratedModuleMaps/iphoneos".
        if (Xcode.getVersion().isOrGreaterThan(12)) {
          val effectivePlatformName = getEffectivePlatformName(sdk, configuration)
          GENERATED_MODULEMAPS + StringUtil.notNullize(effectivePlatformName)
        } else {
          sdk?.platformName?.let { FileUtil.join(GENERATED_MODULEMAPS, it) } ?: GENERATED_MODULEMAPS
        }
      }
      val file = File(dir, mapsSubdir)
      return if (file.isDirectory) file else null
    } else {
      return null
    }
  }

  /**
   * For Swift package configurations the SDK-derived name gets its leading "-" here. For other
   * configurations the build-setting value is returned and appended unchanged.
   */
  private fun getEffectivePlatformName(sdk: AppleSdkBase?, configuration: OCResolveConfiguration): String? {
    return if (SwiftPackageManagerWorkspace.getInstance(configuration.project).isSwiftPackageConfiguration(configuration))
      sdk?.effectivePlatformName?.let { "-$it" } else XcodeMetaData.getBuildSettings(configuration)?.effectivePlatformName
  }

  /**
   * Mac Catalyst is checked before macOS so it maps to "maccatalyst". macOS yields null, which
   * means no suffix. Any other SDK uses its platformName.
   */
  private val AppleSdkBase.effectivePlatformName: String?
    get() = when {
      isMacCatalyst -> "maccatalyst"
      isMacOS -> null
      else -> platformName
    }

  companion object {
    private const val GENERATED_MODULEMAPS = "GeneratedModuleMaps"
  }
}
