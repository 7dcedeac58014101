/*
 * Keeps an in-memory copy of the vcpkg.json manifest in the CMake project directory and edits it
 * through the base class's slow read and write operations. Each change to the loaded node is
 * turned into a list of name/version packages from the "dependencies" array and published through
 * packages. install, remove and update change that array by matching entries on name. The
 * packagesCanBe* methods build predicates over a manifest node, and checkForUpdate runs them
 * against a freshly loaded manifest. When there is no manifest, defaultContains builds a starting
 * one from a vcpkg builtin baseline.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.manifest

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.packagemanager.calling.CallerEngineBackgroundTask
import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.PackageManagerType
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.parser.VCPKGVisitorEntryPoints
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.utils.VCPKGPathUtils
import com.jetbrains.cidr.packagemanager.parallel.FileInMemoryModificatorJson
import com.jetbrains.cidr.packagemanager.utils.JsonUtils
import com.jetbrains.cidr.packagemanager.utils.PackageManagerUtils
import java.util.Locale
import kotlin.Pair

class VcpkgManifestManager(project: Project) :
  FileInMemoryModificatorJson(
    project,
    CMakeWorkspace.getInstance(project).getProjectPath().resolve("vcpkg.json")
  ) {

  /**
   * Holds null while the manifest node is null; otherwise holds the parsed dependency list.
   */
  val packages = AtomicProperty<List<DisplayableDependencyPackage>?>(null)

  init {
    subscribe { packages.set(updatePackages(it)) }
    // Fills the property from the current state right away, so it does not wait for a change
    // notification.
    packages.set(updatePackages(state))
  }

  override fun defaultContains(indicator: ProgressIndicator): ObjectNode? {
    val vcpkgPackageManagers = PackageManagerType.VCPKG.packageManagers.filterIsInstance<VCPKGPackageManager>()
    val profileToolchains = CMakeSettings.getInstance(project).profiles.mapNotNull {
      PackageManagerUtils.getActiveToolchain(it)
    }

    // Profiles are checked in order, and the first vcpkg manager whose toolchain path matches an
    // active toolchain wins. If none matches, the first registered vcpkg manager is used, and
    // first() throws if there are none.
    val manager =
      profileToolchains
      .firstNotNullOfOrNull { profile ->
        vcpkgPackageManagers.firstOrNull { VCPKGPathUtils.getToolchainPathFromPackageManagerPath(it.path) == profile }
      } ?: vcpkgPackageManagers.first()

    val lineResult = manager.getBuiltinBaseline(manager.createExecutor(project).runner(indicator))
    // If no baseline can be obtained, no default manifest is created.
    val line = lineResult.result ?: return null


    // Example: "My_Lib.v2" becomes "my_lib.v2", then "my-lib-v2". Characters outside a-z, 0-9,
    // '-', '_' and '.' are dropped, so "My App" becomes "myapp".
    val name = project.name.lowercase(Locale.ROOT)
      .replace("[^a-z0-9\\-_.]".toRegex(), "")
      .replace(
        "_",
        "-"
      )
      .replace(".", "-")

    // Only one hyphen is removed from each end: "_x_" gives "x", but "__x" gives "-x".
    val cleanName = name.removePrefix("-").removeSuffix("-")

    val version = "1.0.0"
    val mainNode = objectMapper.createObjectNode()
    mainNode.put("name", cleanName)
    mainNode.put("version-string", version)
    mainNode.put("builtin-baseline", line)
    mainNode.set<JsonNode>("dependencies", objectMapper.createArrayNode())

    return mainNode
  }

  /**
   * A null node gives a null list. Dependency entries whose "name" is not text are skipped.
   */
  private fun updatePackages(node: ObjectNode?): List<DisplayableDependencyPackage>? {
    return node?.let { mainNode ->
      val array = mainNode.safeArrayNode("dependencies")

      array.mapNotNull { node ->
        val pkgNode = node.safeObjectNode()

        // This guard on "name" comes before the non-null assertion on the same field below.
        pkgNode["name"].getSafeText() ?: return@mapNotNull null

        val name = JsonUtils.getNlsSafeTextNodeNullable(pkgNode.get("name"))!!
        val versionWithPort = JsonUtils.getNlsSafeTextNodeNullable(pkgNode.get("version>="))
        // A missing "version>=" field gives a package with a null version.
        val version = versionWithPort?.let { VCPKGVisitorEntryPoints.visitVersionWithPort(it) }

        DisplayableDependencyPackage(name, version)
      }
    }
  }

  /**
   * Matches only on name and returns the first entry found. Versions are ignored.
   */
  private fun ArrayNode.findPackage(pkg: DisplayableDependencyPackage): ObjectNode? =
    firstOrNull { JsonUtils.getNlsSafeTextNodeNullable(it.safeObjectNode()["name"]) == pkg.name }?.safeObjectNode()

  /**
   * A new package gets an entry with its name, an optional "version>=" and an optional "$comment".
   * For an existing entry, a null version or blank hint leaves the stored field as it is.
   */
  fun install(pkgsWithHints: List<Pair<DisplayableDependencyPackage, String?>>): CallerEngineBackgroundTask<Unit> =
    addSlowWriteOperation { mainNode ->
      val array = mainNode.safeArrayNode("dependencies")
      pkgsWithHints.forEach { (pkg, hints) ->
        val pkgNode = array.findPackage(pkg)

        if (pkgNode == null) {
          val nodePackage = objectMapper.createObjectNode()

          nodePackage.put("name", pkg.name)

          pkg.version?.let { nodePackage.put("version>=", pkg.version.toString()) }
          if (!hints.isNullOrBlank()) {
            nodePackage.put("\$comment", hints)
          }

          array.add(nodePackage)
        }
        else {
          pkg.version?.let { pkgNode.put("version>=", pkg.version.toString()) }
          if (!hints.isNullOrBlank()) {
            pkgNode.put("\$comment", hints)
          }
        }
      }
    }

  /**
   * removeAll drops every entry equal to the matched node, so identical duplicates are removed
   * together.
   */
  fun remove(pkgs: List<DisplayableDependencyPackage>): CallerEngineBackgroundTask<Unit> =
    addSlowWriteOperation { mainNode ->
      val array = mainNode.safeArrayNode("dependencies")

      pkgs.forEach { pkg ->
        array.findPackage(pkg)?.let { pkgNode ->
          array.removeAll { it == pkgNode }
        }
      }
    }

  /**
   * Only existing entries that are given a non-null version are changed. Unknown packages are not
   * added.
   */
  fun update(pkgs: List<DisplayableDependencyPackage>): CallerEngineBackgroundTask<Unit> =
    addSlowWriteOperation { mainNode ->
      val array = mainNode.safeArrayNode("dependencies")
      pkgs.forEach { pkg ->
        array.findPackage(pkg)?.let { pkg.version?.let { node -> it.put("version>=", pkg.version.toString()) } }
      }
    }


  /**
   * Reads the manifest again instead of using packages. The result is true when any predicate
   * returns true, for example those from packagesCanBeAdded or packagesCanBeDeleted.
   */
  @RequiresBackgroundThread
  fun checkForUpdate(operations: List<(ObjectNode?) -> Boolean>): Boolean {
    val node = loadNode()
    return operations.any { it(node) }
  }

  /**
   * Builds its result from the manifest as read now, not from the cached packages list.
   */
  fun findPackage(pkg: DisplayableDependencyPackage): DisplayableDependencyPackage? {
    val node = loadNode() ?: return null
    val array = node.safeArrayNode("dependencies")
    val pkgNode = array.findPackage(pkg) ?: return null

    pkgNode["name"].getSafeText() ?: return null

    val name = JsonUtils.getNlsSafeTextNodeNullable(pkgNode.get("name"))!!
    val versionWithPort = JsonUtils.getNlsSafeTextNodeNullable(pkgNode.get("version>="))
    val version = versionWithPort?.let { VCPKGVisitorEntryPoints.visitVersionWithPort(it) }

    return DisplayableDependencyPackage(name, version)
  }

  /**
   * Returns false for a null manifest. Otherwise returns true as soon as the action is true for
   * any one package, given its matched entry or null.
   */
  fun packageCanBeAction(mainNode: ObjectNode?,
                         pkgs: List<DisplayableDependencyPackage>,
                         action: (ObjectNode?, DisplayableDependencyPackage) -> Boolean): Boolean {
    if (mainNode == null) {
      return false
    }

    val array = mainNode.safeArrayNode("dependencies")
    return pkgs.any { pkg ->
      val pkgNode = array.findPackage(pkg)
      action(pkgNode, pkg)
    }
  }

  /**
   * True when a listed package exists and its stored "version>=" text differs from the requested
   * version, where a null request counts as "". Packages that are absent never count.
   */
  private fun packagesCanBeUpdated(mainNode: ObjectNode?,
                                   pkgs: List<DisplayableDependencyPackage>): Boolean =
    packageCanBeAction(mainNode, pkgs) { pkgNode, pkg ->
      pkgNode?.let { it["version>="].getSafeText() != (pkg.version ?: "") } ?: return@packageCanBeAction false
    }

  fun packagesCanBeUpdated(pkgs: List<DisplayableDependencyPackage>): (ObjectNode?) -> Boolean =
    { mainNode ->
      packagesCanBeUpdated(mainNode, pkgs)
    }

  private fun packagesCanBeDeleted(mainNode: ObjectNode?,
                                   pkgs: List<DisplayableDependencyPackage>): Boolean =
    packageCanBeAction(mainNode, pkgs) { pkgNode, pkg ->
      pkgNode != null
    }

  fun packagesCanBeDeleted(pkgs: List<DisplayableDependencyPackage>): (ObjectNode?) -> Boolean =
    { mainNode ->
      packagesCanBeDeleted(mainNode, pkgs.toList())
    }

  private fun packagesCanBeAdded(mainNode: ObjectNode?,
                                 pkgs: List<DisplayableDependencyPackage>): Boolean =
    packageCanBeAction(mainNode, pkgs) { pkgNode, pkg ->
      pkgNode == null
    }

  /**
   * Unlike deletion and update, a null manifest counts as addable.
   */
  fun packagesCanBeAdded(pkgs: List<DisplayableDependencyPackage>): (ObjectNode?) -> Boolean =
    { mainNode ->
      mainNode?.let { packagesCanBeAdded(it, pkgs) } ?: true // If there is no manifest, we can add packages
    }


  /**
   * Stricter than updatePackages: entries without a name, without "version>=", or with a version
   * that does not parse are left out.
   */
  fun installedList() : CallerEngineBackgroundTask<List<DisplayableDependencyPackage>> =
    addSlowReadOperation { mainNode ->
      val array = mainNode.safeArrayNode("dependencies")
      array.mapNotNull { pkgNode ->
        val name = JsonUtils.getNlsSafeTextNodeNullable(pkgNode.get("name")) ?: return@mapNotNull null
        val version = pkgNode.get("version>=")?.asText() ?: return@mapNotNull null

        val versionWithPort = VCPKGVisitorEntryPoints.visitVersionWithPort(version) ?: return@mapNotNull null
        DisplayableDependencyPackage(name, versionWithPort)
      }
    }
}
