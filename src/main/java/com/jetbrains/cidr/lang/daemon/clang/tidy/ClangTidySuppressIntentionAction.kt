package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.codeInspection.SuppressIntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.OCInspectionsBundle

/**
 * Suppresses one clang-tidy check on the element's line with clang-tidy's own marker, a trailing
 * "// NOLINT(check)" comment.
 */
class ClangTidySuppressIntentionAction(private val myCheckName: String) : SuppressIntentionAction() {
  override fun getText(): String =
    OCInspectionsBundle.message("inspection.suppress.clangTidy.check", StringUtil.wrapWithDoubleQuote(myCheckName))

  /**
   * The family is the same text, so each check name forms its own family.
   */
  override fun getFamilyName(): String = text

  override fun isAvailable(project: Project, editor: Editor?, element: PsiElement): Boolean =
    element.containingFile?.let { PsiDocumentManager.getInstance(project).getDocument(it) } != null

  override fun invoke(project: Project, editor: Editor?, element: PsiElement) {
    val file = element.containingFile ?: return
    val document = PsiDocumentManager.getInstance(project).getDocument(file) ?: return
    val line = document.getLineNumber(element.textRange.startOffset)
    document.insertString(document.getLineEndOffset(line), " // NOLINT($myCheckName)")
    PsiDocumentManager.getInstance(project).commitDocument(document)
  }
}
