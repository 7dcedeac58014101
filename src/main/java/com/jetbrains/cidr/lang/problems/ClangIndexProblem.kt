package com.jetbrains.cidr.lang.problems

import com.intellij.analysis.problemsView.FileProblem
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * A problem the clangd indexer found in a file, for the version of the file it indexed ([generation] is the file's
 * modification stamp then).
 */
class ClangIndexProblem(
  val project: Project,
  val severity: Int,
  val generation: Long,
  private val line: Int,
  private val column: Int,
  private val file: VirtualFile,
  val group: String,
  private val text: String,
  private val description: String?,
) : FileProblem {
  override fun getFile(): VirtualFile = file

  override fun getText(): String = text

  override fun getDescription(): String? = description

  override fun getLine(): Int = line

  override fun getColumn(): Int = column
}
