/*
 * Reads an xcframework bundle's Info.plist once, at construction, into one descriptor per listed
 * library, then picks the library that fits a target's build settings. resolveFrameworkRoot
 * derives a platform, an architecture set and a variant from the base SDK and ARCHS, maps Mac
 * Catalyst onto the iOS platform, and returns the first matching library's path under the bundle
 * root. findRealFramework turns that path into a VFS-backed RealFramework. create is the entry
 * point and accepts only directories with the xcframework extension.
 */
package com.jetbrains.cidr.xcode.frameworks

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.workspace.headerRoots.RealFramework
import com.jetbrains.cidr.xcode.Dictionary
import com.jetbrains.cidr.xcode.model.XCBuildSettings
import com.jetbrains.cidr.xcode.plist.PlistDriver
import org.jetbrains.annotations.Contract
import java.nio.file.Path
import java.util.Locale
import kotlin.jvm.JvmStatic

class XCFramework(private val rootFile: Path) {

  private val name
    get() = FileUtil.getNameWithoutExtension(rootFile.fileName.toString())

  /**
   * When readAnyFormatSafe returns null, the list is empty and resolveFrameworkRoot then always
   * returns null.
   */
  private val frameworks: List<FrameworkDescriptor> = run {
    val plist = rootFile.resolve("Info.plist")
    PlistDriver.readAnyFormatSafe(plist.toFile())?.run {
      val availableLibraries = getAttributeList("AvailableLibraries", Dictionary::class.java, listOf())
      availableLibraries.map {
        FrameworkDescriptor(
          id = it.getNotNullString("LibraryIdentifier"),
          path = it.getNotNullString("LibraryPath"),
          supportedArchs = it.getAttributeList("SupportedArchitectures", String::class.java, listOf()),
          supportedPlatform = it.getString("SupportedPlatform"),
          supportedVariant = it.getString("SupportedPlatformVariant")
        )
      }
    }.orEmpty()
  }

  private data class FrameworkDescriptor(
    val id: String,
    val path: String,
    val supportedArchs: List<String>,
    val supportedPlatform: String?,
    val supportedVariant: String?
  )

  /**
   * Lowercasing turns a display name such as "iOS" into "ios", the form compared against
   * SupportedPlatform.
   */
  private fun platformId(platform: ApplePlatform): String {
    return platform.displayName.lowercase(Locale.ROOT)
  }

  fun resolveFrameworkRoot(buildSettings: XCBuildSettings): Path? {
    val baseSdk = buildSettings.baseSdk ?: return null
    var platform: String? = platformId(baseSdk.baseSdk.platform)
    // A library matches if any of its SupportedArchitectures is in this set, so an empty ARCHS
    // matches nothing.
    val archs = buildSettings.getBuildSetting("ARCHS").stringList.toHashSet()
    // Catalyst is tested before simulator; a null variant matches only libraries without
    // SupportedPlatformVariant.
    val variant = when {
      baseSdk.isMacCatalyst -> XCFramework.CATALYST_VARIANT
      baseSdk.platform.isSimulator -> XCFramework.SIMULATOR_VARIANT
      else -> null
    }

    val sdkManager = AppleSdkManager.getInstance()
    // Mac Catalyst libraries are listed under the iOS platform
    if(variant == XCFramework.CATALYST_VARIANT) {
      val macOs = sdkManager.findPlatformByType(ApplePlatform.Type.MACOS)
      // Only a macOS platform is remapped; if no iOS platform is found, resolution fails with
      // null.
      if(platform == macOs?.let { platformId(it) }) {
        val iOs = sdkManager.findPlatformByType(ApplePlatform.Type.IOS) ?: return null
        platform = platformId(iOs)
      }
    }

    // find returns the first match in plist order, so an earlier entry wins over a later
    // duplicate.
    val descriptor = frameworks.find {
      it.supportedPlatform == platform && it.supportedArchs.any { arch -> archs.contains(arch) } && it.supportedVariant == variant
    } ?: return null
    // For example, id "ios-arm64" and path "Foo.framework" give root/ios-arm64/Foo.framework.
    return rootFile.resolve(descriptor.id).resolve(descriptor.path)
  }

  fun findRealFramework(project: Project, buildSettings: XCBuildSettings): RealFramework? {
    // With refresh set to false, findFile sees only files the VFS already knows, otherwise giving
    // null.
    val resolvedFrameworkRoot = resolveFrameworkRoot(buildSettings)?.let { VfsUtil.findFile(it, false) } ?: return null
    return RealFramework(project, resolvedFrameworkRoot, null)
  }

  override fun toString(): String {
    return "XCFramework: [$name: $rootFile]"
  }

  /**
   * Also compares parsed descriptors, while hashCode uses only rootFile; equal objects still share
   * a hash.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as XCFramework

    if (rootFile != other.rootFile) return false
    if (frameworks != other.frameworks) return false

    return true
  }

  override fun hashCode(): Int {
    return rootFile.hashCode()
  }

  companion object {
    const val FILE_EXTENSION = "xcframework"
    const val CATALYST_VARIANT = "maccatalyst"
    const val SIMULATOR_VARIANT = "simulator"

    @JvmStatic
    @Contract("_, null -> null")
    fun create(file: VirtualFile?): XCFramework? {
      // A null file, a non-directory or another extension gives null.
      val xcFrameworkDir = (file?.takeIf { it.isDirectory && FileUtil.extensionEquals(it.path, FILE_EXTENSION) } ?: return null).toNioPath()
      return XCFramework(xcFrameworkDir)
    }
  }
}
