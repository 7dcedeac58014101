/*
 * Base for project-view actions that record the selected directories as roots in
 * CidrRootConfiguration instead of editing the module's content entries. The per-module
 * modifyRoots opens one write action and passes each selected file to the subclass's registerRoot.
 * The per-entry overload throws UnsupportedOperationException if it is reached. The action is
 * enabled only for a non-empty selection in a module the configuration manages, and only when none
 * of the module's own content roots are selected.
 */
package com.jetbrains.cidr.project

import com.intellij.ide.projectView.actions.MarkRootActionBase
import com.intellij.ide.projectView.actions.MarkRootActionBase.RootsSelection
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ContentEntry
import com.intellij.openapi.roots.ModuleFileIndex
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.annotations.Nls
import javax.swing.Icon

/**
 * Marks the selected directories as one kind of root in [CidrRootConfiguration] instead of on the
 * module's content entries.
 */
abstract class CidrMarkRootAction(text: @Nls String, icon: Icon?) : MarkRootActionBase(text, null, icon) {
  protected abstract fun registerRoot(configuration: CidrRootConfiguration, file: VirtualFile)

  override fun modifyRoots(file: VirtualFile, entry: ContentEntry): Nothing = throw UnsupportedOperationException()

  override fun modifyRoots(e: AnActionEvent, module: Module, files: Array<out VirtualFile>) {
    // The configuration is fetched once, and every file is registered inside this single write
    // action rather than one action per file.
    ApplicationManager.getApplication().runWriteAction {
      val configuration = CidrRootConfiguration.getInstance(module.project)
      files.forEach { registerRoot(configuration, it) }
    }
  }

  override fun isEnabled(selection: RootsSelection, module: Module): Boolean =
    selection.mySelectedDirectories.isNotEmpty() && isSupported(selection, module)
    && !hasOutermostContentRootsInSelection(module, selection)
}

/** The actions work only on modules whose roots [CidrRootConfiguration] manages. */
fun isSupported(selection: RootsSelection, module: Module): Boolean = CidrRootConfiguration.isEnabledFor(module)

/** True when a content root of the module itself is selected. */
fun hasOutermostContentRootsInSelection(module: Module, selection: RootsSelection): Boolean {
  val contentRoots = ModuleRootManager.getInstance(module).contentRoots
  // A selected directory counts only when it is exactly one of the content roots, so selecting a
  // subdirectory of a root does not disable the action.
  return selection.mySelectedDirectories.any { it in contentRoots }
}

fun isInLibraries(fileIndex: ModuleFileIndex, file: VirtualFile): Boolean = fileIndex.isInLibrary(file)
