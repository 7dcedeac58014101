// Stand-in for the C/C++ language engine's EmptySymbolTableProvider: accepts no file and gives an empty table for any file.
package com.jetbrains.cidr.lang.symbols.symtable

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.PsiTreeChangeEventImpl
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext
import com.jetbrains.cidr.lang.psi.OCFile

object EmptySymbolTableProvider : FileSymbolTableProvider {
  override fun accepts(file: PsiFile): Boolean = false

  override fun accepts(file: VirtualFile, project: Project): Boolean = false

  override fun accepts(file: VirtualFile, context: OCInclusionContext): Boolean = false

  override fun calculateTable(file: VirtualFile, context: OCInclusionContext): FileSymbolTable = emptyTable(file)

  override fun calculateTableUsingPSI(file: OCFile, virtualFile: VirtualFile, context: OCInclusionContext): FileSymbolTable =
    emptyTable(virtualFile)

  override fun isOutOfCodeBlockChange(event: PsiTreeChangeEventImpl): Boolean = false

  override fun shouldPreProcess(): Boolean = false

  override fun shouldProcessPsiEvents(file: PsiFile): Boolean = false

  private fun emptyTable(file: VirtualFile) = object : FileSymbolTable {
    override fun getContainingFile(): VirtualFile = file
  }
}
