package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Opens the memory view files (disassembly, hex dump) in an editor with the go-to-address panel on top.
 */
class MemoryViewEditorProvider : FileEditorProvider, DumbAware {
  override fun accept(project: Project, file: VirtualFile): Boolean = (file as? MemoryViewFile)?.memoryDoc != null

  override fun createEditor(project: Project, file: VirtualFile): FileEditor = MemoryViewFileEditor(project, file as MemoryViewFile)

  override fun getEditorTypeId(): String = "cidr.memory.view"

  override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_DEFAULT_EDITOR
}
