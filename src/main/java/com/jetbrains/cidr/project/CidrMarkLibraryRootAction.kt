/*
 * Marks selected directories as library roots by implementing the registerRoot hook of
 * CidrMarkRootAction, which passes a file to CidrRootConfiguration.addLibraryRoot.
 */
package com.jetbrains.cidr.project

import com.intellij.icons.AllIcons
import com.intellij.ide.projectView.actions.MarkRootActionBase.RootsSelection
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.CidrWorkspaceBundle

class CidrMarkLibraryRootAction : CidrMarkRootAction(CidrWorkspaceBundle.message("project.view.actions.markAsLibrary"), AllIcons.Nodes.PpLib) {
  override fun registerRoot(configuration: CidrRootConfiguration, file: VirtualFile) {
    configuration.addLibraryRoot(file)
  }

  /**
   * The action is disabled if any selected directory already lies in libraries according to the
   * module's file index. An empty directory list passes, because all() returns true on an empty
   * collection.
   */
  override fun isEnabled(selection: RootsSelection, module: Module): Boolean {
    if (!super.isEnabled(selection, module)) return false
    val fileIndex = ModuleRootManager.getInstance(module).fileIndex
    return selection.mySelectedDirectories.all { !isInLibraries(fileIndex, it) }
  }
}
