package com.jetbrains.cidr.lang.daemon.clang.clangd.language

import com.intellij.extapi.psi.PsiFileBase
import com.intellij.openapi.fileTypes.FileType
import com.intellij.psi.FileViewProvider
import com.intellij.psi.tree.IFileElementType
import com.jetbrains.cidr.lang.OCLanguageUtilsBase
import com.jetbrains.cidr.lang.psi.OCFile

/**
 * The root node type of the files ClangParserDefinition builds.
 */
val CLANG_FILE: IFileElementType = IFileElementType("CLANG_FILE", OCLanguageUtilsBase.getLightLanguage())

/**
 * A file of the light language, typed as ClangFileType: the C-family file clangd is asked about.
 */
class ClangPsiFile(viewProvider: FileViewProvider) : PsiFileBase(viewProvider, OCLanguageUtilsBase.getLightLanguage()), OCFile {
  override fun getFileType(): FileType = ClangFileType.INSTANCE

  /** The light tree pairs no header with its source. */
  override fun getAssociatedFile(): OCFile? = null

  /** The light tree expands no macros, so the offset is the plain one. */
  override fun getComplexOffset(): Long = textOffset.toLong()
}
