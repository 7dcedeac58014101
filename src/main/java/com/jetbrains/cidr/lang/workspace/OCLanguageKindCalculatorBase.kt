package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.psi.OCFile

/**
 * Works out the language kind of a file without a resolve configuration: from its C-family syntax
 * tree, else from its extension. Null where neither tells (a header, an unknown extension).
 */
object OCLanguageKindCalculatorBase {
  @JvmStatic
  fun tryPsiFile(file: PsiFile): OCLanguageKind? {
    if (file is OCFile) return file.kind
    val virtualFile = file.virtualFile ?: return null
    return tryFileTypeAndExtension(file.project, virtualFile)
  }

  @JvmStatic
  fun tryFileTypeAndExtension(project: Project, file: VirtualFile): OCLanguageKind? =
    when (file.extension?.lowercase()) {
      "c" -> CLanguageKind.C
      "cpp", "cc", "cxx", "c++", "hpp", "hh", "hxx" -> CLanguageKind.CPP
      "m" -> CLanguageKind.OBJ_C
      "mm" -> CLanguageKind.OBJ_CPP
      else -> null
    }
}
