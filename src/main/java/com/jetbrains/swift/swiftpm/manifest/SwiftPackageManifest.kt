/*
 * Recognizes and locates Swift package manifest files, and picks a JSON parser for each manifest
 * tool version. The companion builds its candidate names from the current compiler version, uses
 * them to check file names, and searches directories with version-specific names ahead of
 * Package.swift. isValidMain also checks the workspace state, so it returns false until that state
 * exists. Every nested model type is Serializable, and a Parser's fromJson produces the Package.
 */
package com.jetbrains.swift.swiftpm.manifest

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.swift.SwiftCompilerSettings
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import java.io.File
import java.io.Serializable

class SwiftPackageManifest {
  companion object {
    const val SERIALIZATION_VERSION = 1

    @NlsSafe private const val DEFAULT_FILE_NAME = "Package.swift"

    // Manifest names tied to the current compiler version, most specific first
    private val versionSpecifiedFileNames by lazy {
      // Built once, on first access. For compiler 5.2.1 the list is 5.2.1, 5.2, 5.1, 5.0 and then
      // 5, because `it` counts from 0 up to minor.
      val v = SwiftCompilerSettings.getCompilerVersion()
      val ret = mutableListOf("Package@swift-${v.major}.${v.minor}.${v.bugfix}.swift")
      repeat(v.minor + 1) { ret += "Package@swift-${v.major}.${v.minor - it}.swift" }
      ret += "Package@swift-${v.major}.swift"
      ret
    }

    /**
     * Package.swift is matched through FileUtilRt, while the versioned names are matched ignoring
     * case.
     */
    fun isValid(fileName: String) =
      FileUtilRt.fileNameEquals(fileName, DEFAULT_FILE_NAME) || versionSpecifiedFileNames.any { it.equals(fileName, ignoreCase = true) }

    fun isValid(file: VirtualFile) = isValid(file.name)

    fun isValid(file: File) = isValid(file.name)

    fun isValidMain(file: VirtualFile, project: Project): Boolean {
      // Collects the names of the main manifests and keeps the manifest Files whose map keys match
      // those names. A null state returns false.
      val mainPackageManifests = SwiftPackageManagerWorkspace.getInstance(project).state?.run {
        packageMainManifests.mapTo(HashSet()) { it.name }
          .let { names -> manifests.entries.mapNotNullTo(HashSet()) { if (it.key in names) it.value else null } }
      } ?: return false
      return isValid(file) && VfsUtil.virtualToIoFile(file) in mainPackageManifests
    }

    fun find(file: VirtualFile): VirtualFile? =
      if (file.isDirectory) {
        val children = file.children
        // The first list entry that has a matching child wins, so the most specific version beats
        // directory order. Package.swift is the fallback only when no versioned name matches.
        versionSpecifiedFileNames.firstNotNullOfOrNull { name -> children.find { it.name.equals(name, true) } }
        ?: file.findChild(DEFAULT_FILE_NAME)
      }
      else file.takeIf { isValid(it) }

    fun hasManifestInRootDir(project: Project): Boolean =
      File(project.basePath ?: return false).let { if (it.isDirectory) it else null }?.let { find(it) } != null

    fun find(file: File): File? =
      if (file.isDirectory) {
        // Unlike the VirtualFile overload, a non-directory argument is returned when it is a file,
        // whatever its name is.
        versionSpecifiedFileNames.firstNotNullOfOrNull { name -> File(file, name).takeIf { it.isFile } }
        ?: File(file, DEFAULT_FILE_NAME).takeIf { it.isFile }
      }
      else file.takeIf { it.isFile }

    /**
     * The when is exhaustive, and every 5.x version shares one parser.
     */
    fun getParser(version: Version): Parser =
      when (version) {
        Version.V3 -> SwiftPackageManifestV3.Parser
        Version.V4 -> SwiftPackageManifestV4.Parser
        Version.V4dot2 -> SwiftPackageManifestV4dot2.Parser
        Version.V5, Version.V5dot1, Version.V5dot2, Version.V5dot3 -> SwiftPackageManifestV5.Parser
      }
  }

  enum class Version {
    V3,
    V4,
    V4dot2,
    V5,
    V5dot1,
    V5dot2,
    V5dot3;

    val majorCompilerVersion: Int
      get() = when (this) {
        V3 -> 3
        V4, V4dot2 -> 4
        V5, V5dot1, V5dot2, V5dot3 -> 5
      }

    val toolchainPathComponent: String
      get() = when (this) {
        V3 -> "3"
        V4 -> "4"
        // 4.2 and every 5.x version map to the same "4_2" component.
        V4dot2, V5, V5dot1, V5dot2, V5dot3 -> "4_2"
      }

    override fun toString(): String = when (this) {
      V3 -> "3"
      V4 -> "4"
      V4dot2 -> "4.2"
      V5 -> "5"
      V5dot1 -> "5.1"
      V5dot2 -> "5.2"
      V5dot3 -> "5.3"
    }
  }

  enum class SystemPackageKind { BREW, APT }

  interface Parser {
    fun fromJson(jsonString: String): Package
  }

  interface Package : Serializable {
    val name: String
    val pkgConfig: String?
    val providers: List<SystemPackageProvider>?
    val targets: List<Target>
    val products: List<Product>?
  }

  interface Target : Serializable {
    val name: String
    val path: String?
    val isTest: Boolean
    val isSystem: Boolean get() = false
    val providers: List<SystemPackageProvider>? get() = null
    val dependencies: List<TargetDependency>
  }

  interface TargetDependency : Serializable {
    val name: String
  }

  interface Product : Serializable {
    val name: String
    val targets: List<String>
    val isLibrary: Boolean
    val isExecutable: Boolean
  }

  interface SystemPackageProvider : Serializable {
    val kind: SystemPackageKind
    val packages: List<String>
  }
}
