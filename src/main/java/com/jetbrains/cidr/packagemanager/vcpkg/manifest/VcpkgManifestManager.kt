/*
 * Keeps an observable, name-sorted list of the dependencies declared in the project's vcpkg.json
 * and edits that list. All reads and writes go through a VcpkgManifestJsonModificator bound to the
 * manifest path. Its change notifications re-parse the "dependencies" array into packages.
 * install, remove and update each queue a write operation that rewrites that array and return a
 * TaskBuilder for the caller to run. An entry is either a plain string or an object with "name",
 * an optional "version>=" and an optional "$comment".
 */
package com.jetbrains.cidr.packagemanager.vcpkg.manifest

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import com.fasterxml.jackson.databind.node.ValueNode
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.packagemanager.calling.TaskBuilder
import com.jetbrains.cidr.packagemanager.utils.JsonUtils
import com.jetbrains.cidr.packagemanager.vcpkg.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.vcpkg.parser.VcpkgOutputParser
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.vcpkg.service.VcpkgExecutorService
import com.jetbrains.cidr.packagemanager.vcpkg.windows.manifestswitch.SwitchToManifestModeWindow
import java.nio.file.Path

class VcpkgManifestManager(private val project: Project) {

  companion object {
    /**
     * Handles both entry forms. An object gives its name plus, when "version>=" is present, a
     * version parsed by VcpkgOutputParser, while a value node gives a name with no version. It
     * returns null when no name text can be read or the node is an array, so callers use
     * mapNotNull to skip such entries.
     */
    fun parsePackage(node: JsonNode): DisplayableDependencyPackage? {
      if (node is ObjectNode) {
        val name = JsonUtils.getNlsSafeTextNodeNullable(node.get("name")) ?: return null
        val version = node.get("version>=")?.asText()?.let { VcpkgOutputParser.parseVersionWithPort(it) }
        return DisplayableDependencyPackage(name, version)
      }
      else if (node is ValueNode) {
        val name = JsonUtils.getNlsSafeTextNodeNullable(node) ?: return null
        return DisplayableDependencyPackage(name, null)
      }
      return null
    }
  }

  /**
   * The manifest is looked up at the CMake workspace project path and resolved once, at
   * construction.
   */
  val path: Path = CMakeWorkspace.getInstance(project).projectPath.resolve("vcpkg.json")

  private val jsonModificator = VcpkgManifestJsonModificator(project, path)
  /**
   * Null means the modificator has no manifest state; an empty list means the manifest has no
   * readable dependencies.
   */
  val packages = AtomicProperty<List<DisplayableDependencyPackage>?>(null)

  init {
    subscribe { node ->
      packages.set(updatePackages(node)?.sortedBy { it.name })
    }
    // Seeds packages from the current state once; the subscription only fires on later changes.
    packages.set(updatePackages()?.sortedBy { it.name })
  }

  /**
   * The default argument reads the modificator's current state, so a null state yields null rather
   * than an empty list.
   */
  private fun updatePackages(node: ObjectNode? = jsonModificator.state): List<DisplayableDependencyPackage>? {
    if (node == null) return null
    return JsonUtils.safeArrayNode(node, "dependencies").mapNotNull { parsePackage(it) }
  }

  fun subscribe(operation: (ObjectNode?) -> Unit): Boolean {
    return jsonModificator.subscribe(operation)
  }

  /**
   * Matches by name only, so an entry with a different version still counts as the same package;
   * the first match is returned.
   */
  private fun findPackage(array: ArrayNode, pkg: DisplayableDependencyPackage): JsonNode? =
    array.find { parsePackage(it)?.name == pkg.name }

  /**
   * For example, "fmt" with no version and no comment becomes the string "fmt", while adding a
   * version gives {"name":"fmt","version>=":...}. A blank comment still forces the object form but
   * is not written.
   */
  private fun createNode(dependencyPackage: DisplayableDependencyPackage, comment: String?): JsonNode {
    val version = dependencyPackage.version
    return if (version == null && comment == null) TextNode(dependencyPackage.name)
    else {
      val nodePackage = jsonModificator.getObjectMapper().createObjectNode()
      nodePackage.put("name", dependencyPackage.name)
      if (version != null)
        nodePackage.put("version>=", version.toString())
      if (comment != null && !comment.isBlank())
        nodePackage.put("\$comment", comment)
      nodePackage
    }
  }

  fun install(pkgsWithHints: List<Pair<DisplayableDependencyPackage, String?>>): TaskBuilder<Unit> =
    jsonModificator.addWriteOperation { node ->
      val array = JsonUtils.safeArrayNode(node, "dependencies")
      for ((pkg, hints) in pkgsWithHints) {
        val pkgNode = findPackage(array, pkg)
        // Removing before adding keeps one entry per name, so a reinstalled package moves to the
        // end of the array with its new version and hint. Every element equal to the match is
        // removed.
        if (pkgNode != null) array.removeAll { it == pkgNode }
        array.add(createNode(pkg, hints))
      }
    }

  fun remove(pkgs: List<DisplayableDependencyPackage>): TaskBuilder<Unit> = jsonModificator.addWriteOperation { node ->
    val array = JsonUtils.safeArrayNode(node, "dependencies")
    for (pkg in pkgs) {
      val pkgNode = findPackage(array, pkg)
      // Packages that have no entry in the array are skipped without error.
      if (pkgNode != null) array.removeAll { it == pkgNode }
    }
  }

  fun update(pkgs: List<DisplayableDependencyPackage>): TaskBuilder<Unit> = jsonModificator.addWriteOperation { node ->
    val array = JsonUtils.safeArrayNode(node, "dependencies")
    for (pkg in pkgs) {
      val pkgNode = findPackage(array, pkg)
      // Keep the existing comment of the replaced entry
      val hints = if (pkgNode != null) {
        array.removeAll { it == pkgNode }
        // If the old entry is a plain string or has no "$comment", the hint is null; the version
        // always comes from pkg.
        JsonUtils.getNlsSafeTextNodeNullable(pkgNode["\$comment"])
      }
      else null
      array.add(createNode(pkg, hints))
    }
  }

  /** Offers the packages installed in classic mode for a new vcpkg.json. */
  fun switchToManifestMode(packageManager: VCPKGPackageManager) {
    SwitchToManifestModeWindow(project, VcpkgExecutorService.getInstance(project).getExecutor(packageManager)).show()
  }

  /**
   * Returns entries in file order, unsorted, unlike packages.
   */
  fun installedList(): TaskBuilder<List<DisplayableDependencyPackage>> = jsonModificator.addSlowReadOperation { node ->
    val array = JsonUtils.safeArrayNode(node, "dependencies")
    array.mapNotNull { parsePackage(it) }
  }
}
