package com.jetbrains.cidr.cpp.cmake.actions.newFile

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.cpp.actions.newFile.NewFileTarget
import javax.swing.JComponent

/**
 * Adds new files to targets of a build system: lists the targets, proposes the best ones for a
 * file, and previews and applies the change for chosen targets.
 */
interface NewFileHandler<T : NewFileTarget> {
  /** The targets a file can be added to. */
  val targets: List<T>

  /** The targets best suited for a file at [filePath] (those closest to it first); [directory] narrows the search when given. */
  fun bestTargets(directory: VirtualFile?, filePath: String): List<T>

  /** Adds [files] to each of [targets]. */
  fun handleNewTargetFiles(targets: List<T>, files: List<VirtualFile>)

  /** A component previewing the change for a target, or null when the handler has no preview. */
  fun createPreviewComponent(): JComponent?

  fun updatePreviewComponent(component: JComponent, target: T?)
}
