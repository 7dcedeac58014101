/*
 * Picks, for each file, the first provider from the symbol table extension point that accepts it,
 * and forwards symbol-table work to that provider. Questions such as whether a file is a source
 * file or can be preprocessed answer false when no provider accepts the file. Calls that need a
 * provider to do the work log an error and fall back to EmptySymbolTableProvider instead. The
 * provider list is read again on every call, so the registration order decides which matching
 * provider wins.
 */
@file:JvmName("FileSymbolTableHelper")

package com.jetbrains.cidr.lang.symbols.symtable

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.PsiTreeChangeEventImpl
import com.jetbrains.cidr.lang.OCLog
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext
import com.jetbrains.cidr.lang.psi.OCFile

@JvmField
val EP_NAME: ExtensionPointName<FileSymbolTableProvider> = ExtensionPointName.create("cidr.lang.symbolTableProvider")

fun isSourceFile(virtualFile: VirtualFile, project: Project): Boolean = findProvider(virtualFile, project) != null

fun isSourceFile(file: PsiFile): Boolean = findProvider(file) != null

fun getFileText(virtualFile: VirtualFile, project: Project): CharSequence =
  FileContentSnapshot.get(virtualFile, project).text


// NULLABILITY: this may return value for file of non-supported type. Figure out usage and change to nullable. Or assert
fun calculateTable(virtualFile: VirtualFile, context: OCInclusionContext): FileSymbolTable =
  getProvider(virtualFile, context).calculateTable(virtualFile, context)

fun calculateTableUsingPSI(file: OCFile, virtualFile: VirtualFile, context: OCInclusionContext): FileSymbolTable =
  getProvider(file).calculateTableUsingPSI(file, virtualFile, context)

fun isOutOfCodeBlockChange(event: PsiTreeChangeEventImpl, file: PsiFile) : Boolean =
  getProvider(file).isOutOfCodeBlockChange(event)

/**
 * Only the accepting provider's shouldPreProcess is consulted; with no accepting provider the
 * answer is false.
 */
fun isPreProcessable(file: VirtualFile, project: Project) = findProvider(file, project)?.shouldPreProcess() ?: false

fun shouldProcessPsiEvent(file: PsiFile) = findProvider(file)?.shouldProcessPsiEvents(file) ?: false

/**
 * The LinkedHashSet keeps the order in which files were first seen across providers and keeps a
 * file only once when several providers report it.
 */
fun collectAllFilesToBuildTables(project: Project): Set<VirtualFile> =
  getProviders().flatMapTo(LinkedHashSet()) {
    it.collectFilesToBuildTables(project)
  }

private fun findProvider(file: PsiFile): FileSymbolTableProvider? = getProviders().find { it.accepts(file) }

private fun findProvider(file: VirtualFile, project: Project): FileSymbolTableProvider? =
  getProviders().find { it.accepts(file, project) }

/**
 * When the PsiFile has no virtual file of its own, the error message names the view provider's
 * virtual file instead.
 */
private fun getProvider(file: PsiFile) = findProvider(file) ?: missingProvider(file.virtualFile ?: file.viewProvider.virtualFile)

private fun getProvider(file: VirtualFile, context: OCInclusionContext): FileSymbolTableProvider {
  // Acceptance here is checked with the accepts overload that takes the inclusion context, not the
  // project.
  return getProviders().find { it.accepts(file, context) } ?: missingProvider(file)
}

/**
 * After logging at error level it still returns a provider, so the caller goes on and gets an
 * empty result instead of failing.
 */
private fun missingProvider(file: VirtualFile): EmptySymbolTableProvider {
  OCLog.LOG.error(
    """
    FileSymbolTable was asked for a symbol table of file "${file.name}" of ${file::class.java}. 
    No provider accepted it. 
  """.trimIndent()
  )
  return EmptySymbolTableProvider
}

private fun getProviders(): List<FileSymbolTableProvider> = EP_NAME.extensionList
