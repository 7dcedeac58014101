/*
 * Marks selected directories as library roots through CidrRootConfiguration.addLibraryRoot, and is
 * offered only when no selected directory already lies inside a library.
 */
package com.jetbrains.cidr.project

import com.intellij.icons.AllIcons
import com.intellij.ide.projectView.actions.MarkRootActionBase
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.CidrWorkspaceBundle

/**
 * The title comes from the workspace bundle and the icon is the library node icon.
 */
class CidrMarkLibraryRootAction: CidrMarkRootAction(CidrWorkspaceBundle.message("project.view.actions.markAsLibrary"), AllIcons.Nodes.PpLib) {
  override fun isEnabled(selection: MarkRootActionBase.RootsSelection, module: Module): Boolean {
    if (!super.isEnabled(selection, module))
      return false
    // Index over the module's roots, used to test library membership.
    val fileIndex = ModuleRootManager.getInstance(module).fileIndex
    // Disabled when any selected directory is already inside a library
    return selection.mySelectedDirectories.none { isInLibraries(fileIndex, it) }
  }

  /**
   * Records the given file as a library root in the supplied configuration.
   */
  override fun registerRoot(configuration: CidrRootConfiguration, file: VirtualFile) {
    configuration.addLibraryRoot(file)
  }
}
