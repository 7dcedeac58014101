/*
 * Quick fix attached to the include-C++ warning. It edits nothing and only opens a link, taken
 * from the message bundle, in the system browser.
 */
package com.jetbrains.cidr.lang.daemon

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.OCBundle
import com.jetbrains.cidr.lang.psi.OCIncludeDirective
import com.jetbrains.cidr.lang.quickfixes.OCPsiElementQuickFix

class OCNavigateIncludeCPP(directive: OCIncludeDirective) : OCPsiElementQuickFix<OCIncludeDirective>(directive) {
  override fun getTextInternal(): String = OCBundle.message("include.cpp.intention.text")

  override fun getFamilyName(): String = name

  override fun invoke(file: PsiFile?, project: Project) {
    BrowserUtil.open(OCBundle.message("include.cpp.url"))
    // Ends the invocation by cancellation right after the browser opens, instead of returning
    // normally.
    throw ProcessCanceledException()
  }

  /**
   * No write action is needed because the file is never changed. Batch mode is refused because the
   * fix only opens a browser.
   */
  override fun startInWriteAction(): Boolean = false
  override fun isSupportedInBatchMode(): Boolean = false
}
