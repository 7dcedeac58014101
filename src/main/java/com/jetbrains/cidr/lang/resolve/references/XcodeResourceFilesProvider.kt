/*
 * Builds a sorted map from resource paths, relative to a bundle's resource root, to the files an
 * Xcode target or project copies as resources, and names resource files for localization. Targets
 * come from the active build configuration or from the targets containing the file; with none,
 * every project containing the file is scanned instead. A recursive file visitor carries a pair
 * down the tree: the path prefix for children and whether the walk is inside an asset catalog.
 */
package com.jetbrains.cidr.lang.resolve.references

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileVisitor
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.cidr.fileTypes.AssetCatalogFileType
import com.jetbrains.cidr.fileTypes.ImageSetFileType
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil
import com.jetbrains.cidr.lang.search.OCSearchHelper
import com.jetbrains.cidr.xcode.model.PBXCompositeGroup
import com.jetbrains.cidr.xcode.model.PBXCopyFilesBuildPhase
import com.jetbrains.cidr.xcode.model.PBXProjectFile
import com.jetbrains.cidr.xcode.model.PBXReference
import com.jetbrains.cidr.xcode.model.PBXResourcesBuildPhase
import com.jetbrains.cidr.xcode.model.PBXTarget
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import java.io.File
import java.util.SortedMap
import java.util.TreeMap

internal class XcodeResourceFilesProvider : OCResourceFilesProvider() {
  override fun getAccessibleResourceFiles(project: Project, file: VirtualFile): SortedMap<String, VirtualFile> {
    // The active configuration wins, so only its single target is enumerated even if the file
    // belongs to several targets.
    val activeConfiguration = XcodeMetaData.getBuildConfigurationFor(OCInclusionContextUtil.getActiveConfiguration(file, project))

    val targets =
      if (activeConfiguration != null) listOfNotNull(activeConfiguration.target)
      else XcodeMetaData.getInstance(project).getTargetsForFile(file, PBXTarget::class.java)

    val enumerator = AccessibleResourceFilesEnumerator()
    if (targets.isEmpty()) {
      // With no target, all non-source references of each containing project are enumerated.
      XcodeMetaData.getInstance(project).findAllContainingProjects(file).forEach { enumerator.enumerateProject(it) }
    }
    else {
      targets.forEach { enumerator.enumerateTarget(it) }
    }

    // Keys are sorted paths; when two files map to the same path, the one visited later replaces
    // the earlier.
    return enumerator.fileMap
  }

  override fun isAccessibleInner(project: Project, from: VirtualFile, who: VirtualFile?) =
    OCSearchHelper.areFromSameProject(project, from, who)

  @NlsSafe
  override fun getLocalizationNameInner(project: Project, virtualFile: VirtualFile): String? {
    // Prefers the reference's own name; otherwise uses its resolved path, made relative when
    // strictly under the project base path, e.g. base "/p" and "/p/res/a.strings" give
    // "res/a.strings".
    val pbxProject = XcodeMetaData.getInstance(project).findContainingProject(virtualFile) ?: return null
    val fileReference = ContainerUtil.getFirstItem(pbxProject.findReferences(virtualFile))
    return fileReference?.name
           ?: fileReference?.resolvePath()
             ?.let { FileUtil.toSystemIndependentName(it) }
             ?.let { path ->
               val basePath = project.basePath?.let { FileUtil.toSystemIndependentName(it) }
               if (basePath != null && FileUtil.isAncestor(basePath, path, true)) FileUtil.getRelativePath(basePath, path, '/') else path
             }
  }

  companion object {
    /**
     * Visitor value: first is the path prefix for children (null means none), second marks being
     * inside an asset catalog.
     */
    private class AccessibleResourceFilesEnumerator(
      // path to VirtualFile, visible in current context
      val fileMap: SortedMap<String, VirtualFile> = TreeMap()
    ) : VirtualFileVisitor<Pair<String?, Boolean>>() {

      fun enumerateProject(project: PBXProjectFile) {
        // References with no file type are kept; only known source-code types are dropped.
        project.allReferences.filterNot { it.fileType?.isSourceCode ?: false }.forEach { visit(it) }
      }

      fun enumerateTarget(target: PBXTarget) {
        for (phase in target.buildPhases) {
          val path: String? = when {
            phase is PBXResourcesBuildPhase -> {
              // Plain resource phases copy to the resource root, so no prefix.
              null
            }
            phase is PBXCopyFilesBuildPhase && phase.destinationType == PBXCopyFilesBuildPhase.DestinationType.RESOURCES -> {
              // An empty destination path counts as no prefix.
              StringUtil.defaultIfEmpty(phase.destinationPath, null)
            }
            else -> continue
          }

          phase.files.forEach { visit(it.fileRef, path) }
        }
      }

      private fun visit(reference: PBXReference?, rootPath: String? = null) {
        when (reference) {
          is PBXCompositeGroup -> {
            visit(reference, rootPath = rootPath)
            return
          }
          null -> {
          }
          else -> {
            // References whose file cannot be found are skipped; the root of the walk is itself
            // visited and recorded.
            val file = reference.findFile() ?: return
            val toSet = rootPath to false
            setValueForChildren(toSet)
            VfsUtilCore.visitChildrenRecursively(file, this)
          }
        }
      }

      /**
       * Each child's path directory extends the prefix, e.g. child path "images/icon.png" under no
       * root gives prefix "images", so the file is recorded as "images/icon.png".
       */
      private fun visit(reference: PBXCompositeGroup, rootPath: String?) {
        reference.children.forEach { child ->
          val parent = child.path?.let { File(it).parent }
          val newRoot = if (parent != null) combinePaths(rootPath, parent) ?: rootPath else rootPath
          visit(child, newRoot)
        }
      }

      override fun visitFileEx(current: VirtualFile) =
        if (isInAssetCatalog) when {
          // Image sets are recorded as single entries and their contents are not walked; other
          // entries inside a catalog are not recorded.
          current.isResourceSet -> {
            val result = VirtualFileVisitor.SKIP_CHILDREN
            recordFile(current)
            result
          }
          else -> CONTINUE
        }
        else {
          val path = recordFile(current)
          // A catalog is recorded under its own name, but its children keep the catalog's parent
          // prefix, so "Assets.xcassets/Icon.imageset" is keyed "Icon.imageset".
          setValueForChildren(when {
                                current.isCatalog -> currentPath to true
                                else -> path to false
                              })
          CONTINUE
        }

      private val VirtualFile.isCatalog: Boolean get() = fileType == AssetCatalogFileType.INSTANCE

      private val VirtualFile.isResourceSet: Boolean get() = fileType == ImageSetFileType

      @Suppress("UNCHECKED_CAST")
      private val currentPath: String?
        get() = (currentValue as Pair<String?, Boolean>?)?.first

      @Suppress("UNCHECKED_CAST")
      private val isInAssetCatalog: Boolean
        get() = (currentValue as Pair<String?, Boolean>?)?.second ?: false

      private fun recordFile(file: VirtualFile): String {
        val currentPath = currentPath
        val path = combinePaths(currentPath, file.name)
        fileMap[path] = file
        return path
      }

      /**
       * Uses java.io.File, so the separator in keys is the platform's.
       */
      private fun combinePaths(parent: String?, child: String): String {
        val f = parent?.let { File(it) }
        return File(f, child).path
      }
    }
  }
}
