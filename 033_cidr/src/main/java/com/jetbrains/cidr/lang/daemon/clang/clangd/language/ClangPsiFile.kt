package com.jetbrains.cidr.lang.daemon.clang.clangd.language

import com.intellij.extapi.psi.PsiFileBase
import com.intellij.openapi.fileTypes.FileType
import com.intellij.psi.FileViewProvider
import com.intellij.psi.tree.IFileElementType
import com.jetbrains.cidr.lang.OCLanguageUtilsBase

/**
 * The root node type of the files ClangParserDefinition builds.
 */
val CLANG_FILE: IFileElementType = IFileElementType("CLANG_FILE", OCLanguageUtilsBase.getLightLanguage())

/**
 * A file of the light language, typed as ClangFileType.
 */
class ClangPsiFile(viewProvider: FileViewProvider) : PsiFileBase(viewProvider, OCLanguageUtilsBase.getLightLanguage()) {
  override fun getFileType(): FileType = ClangFileType.INSTANCE
}
