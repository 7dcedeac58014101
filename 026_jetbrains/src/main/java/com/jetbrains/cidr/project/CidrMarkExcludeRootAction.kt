/*
 * Marks selected files as excluded by adding them to the project's CidrRootConfiguration under a
 * write action, rather than editing module content entries.
 */
package com.jetbrains.cidr.project

import com.intellij.ide.projectView.actions.MarkExcludeRootAction
import com.intellij.ide.projectView.actions.MarkRootActionBase
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ContentEntry
import com.intellij.openapi.vfs.VirtualFile

class CidrMarkExcludeRootAction: MarkExcludeRootAction() {
  /**
   * Passes the whole selection as one list in a single write action.
   */
  override fun modifyRoots(e : AnActionEvent, module: Module, files: Array<VirtualFile>) {
    ApplicationManager.getApplication().runWriteAction {
      CidrRootConfiguration.getInstance(module.project).addExcludeRoots(files.toList())
    }
  }
  
  /**
   * Returns Nothing, so any call ends in UnsupportedOperationException.
   */
  override fun modifyRoots(file: VirtualFile, entry: ContentEntry): Nothing {
    throw UnsupportedOperationException()
  }

  /**
   * All three checks must pass, so a selection holding an outermost content root keeps the action
   * disabled.
   */
  override fun isEnabled(selection: MarkRootActionBase.RootsSelection, module: Module): Boolean {
    return super.isEnabled(selection, module) && isSupported(selection, module) && !hasOutermostContentRootsInSelection(module, selection)
  }
}
