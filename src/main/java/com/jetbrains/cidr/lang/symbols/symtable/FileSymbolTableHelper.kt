/*
 * Sends symbol-table operations to whichever registered provider accepts a file, and collects the
 * files to index from registered collectors. Each query reads the current extension list and picks
 * the first provider that accepts the file. Provider order therefore decides which provider wins.
 * The find variants return null when no provider accepts the file, and the query methods map that
 * to false. The get variants instead log an error and fall back to an empty provider. Table
 * calculation and change checks therefore still return a result rather than failing.
 */
package com.jetbrains.cidr.lang.symbols.symtable

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.PsiTreeChangeEventImpl
import com.jetbrains.cidr.lang.OCLog
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext
import com.jetbrains.cidr.lang.psi.OCFile

object FileSymbolTableHelper {
  @JvmField
  val EP_NAME: ExtensionPointName<FileSymbolTableProvider> = ExtensionPointName.create("cidr.lang.symbolTableProvider")
  @JvmField
  val FILE_COLLECTOR_EP_NAME: ExtensionPointName<FileToBuildSymbolsCollector> = ExtensionPointName.create("cidr.lang.fileToBuildSymbolsCollector")

  /**
   * Read on each access, so providers registered or removed later are picked up.
   */
  private val providers get() = EP_NAME.extensionList

  @JvmStatic
  fun isSourceFile(virtualFile: VirtualFile, project: Project): Boolean {
    // A file counts as source exactly when some provider accepts it.
    return findProvider(virtualFile, project) !== null
  }

  @JvmStatic
  fun isSourceFile(file: PsiFile): Boolean {
    return findProvider(file) !== null
  }

  @JvmStatic
  fun getFileText(virtualFile: VirtualFile, project: Project): CharSequence {
    return FileContentSnapshot.get(virtualFile, project).text
  }

  @JvmStatic
  fun calculateTable(virtualFile: VirtualFile, context: OCInclusionContext): FileSymbolTable {
    return getProvider(virtualFile, context).calculateTable(virtualFile, context)
  }

  @JvmStatic
  fun calculateTableUsingPSI(file: OCFile, virtualFile: VirtualFile, context: OCInclusionContext): FileSymbolTable {
    return getProvider(file).calculateTableUsingPSI(file, virtualFile, context)
  }

  @JvmStatic
  fun isOutOfCodeBlockChange(event: PsiTreeChangeEventImpl, file: PsiFile): Boolean {
    return getProvider(file).isOutOfCodeBlockChange(event)
  }

  @JvmStatic
  fun isPreProcessable(file : VirtualFile, project: Project): Boolean {
    return findProvider(file, project)?.shouldPreProcess() ?: false
  }

  @JvmStatic
  fun shouldProcessPsiEvent(file : PsiFile): Boolean {
    return findProvider(file)?.shouldProcessPsiEvents(file) ?: false
  }

  @JvmStatic
  fun collectAllFilesToBuildTables(project: Project): Set<VirtualFile> {
    // Files that several collectors return appear once, in the order they were first collected.
    return FILE_COLLECTOR_EP_NAME.extensionList.flatMapTo(LinkedHashSet(), { it.collectFilesToBuildTables(project) })
  }

  private fun findProvider(file: PsiFile): FileSymbolTableProvider? {
    return providers.firstOrNull { it.accepts(file) }
  }

  private fun findProvider(file: VirtualFile, project: Project): FileSymbolTableProvider? {
    return providers.firstOrNull { it.accepts(file, project) }
  }

  private fun getProvider(file: PsiFile): FileSymbolTableProvider {
    return findProvider(file) ?: run {
      // A PSI file without its own virtual file is named in the error by the virtual file of its
      // view provider.
      val virtualFile = file.virtualFile ?: file.viewProvider.virtualFile
      missingProvider(virtualFile)
    }
  }

  private fun getProvider(file: VirtualFile, context: OCInclusionContext): FileSymbolTableProvider {
    // Uses the context-aware accepts overload, so the chosen provider can differ from the one
    // isSourceFile finds for the same file.
    return providers.firstOrNull { it.accepts(file, context) } ?: missingProvider(file)
  }

  /**
   * Logs the failure and returns the empty provider, so the caller still receives a result.
   */
  private fun missingProvider(file: VirtualFile): EmptySymbolTableProvider {
    return EmptySymbolTableProvider.also {
      OCLog.LOG.error("""
    FileSymbolTable was asked for a symbol table of file "${file.name}" of ${file.javaClass}. 
    No provider accepted it. 
  """.trimIndent())
  }
}
}
