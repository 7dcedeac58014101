/*
 * Marks selected directories as excluded by recording them in the project's CidrRootConfiguration
 * rather than editing module content entries. The action is enabled only when the base check
 * passes, isSupported holds and the selection contains no outermost content root.
 */
package com.jetbrains.cidr.project

import com.intellij.ide.projectView.actions.MarkExcludeRootAction
import com.intellij.ide.projectView.actions.MarkRootActionBase.RootsSelection
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ContentEntry
import com.intellij.openapi.vfs.VirtualFile

class CidrMarkExcludeRootAction : MarkExcludeRootAction() {
  /**
   * The per-entry overload always throws, so exclusion goes only through the array overload below.
   */
  override fun modifyRoots(file: VirtualFile, entry: ContentEntry): Nothing = throw UnsupportedOperationException()
  override fun modifyRoots(e: AnActionEvent, module: Module, files: Array<out VirtualFile>) {
    // All selected files are added in one call inside a write action, because it changes the
    // project's root configuration.
    ApplicationManager.getApplication().runWriteAction {
      CidrRootConfiguration.getInstance(module.project).addExcludeRoots(files.toList())
    }
  }

  override fun isEnabled(selection: RootsSelection, module: Module): Boolean =
    super.isEnabled(selection, module) && isSupported(selection, module)
      && !hasOutermostContentRootsInSelection(module, selection)
}
