/*
 * Problem group attached to a MISRA highlight that supplies its suppression quick-fixes. The
 * action array is built once in init from the check name, highlight range and file, then returned
 * unchanged for any element. When checks may be disabled, disable-check, disable-group and
 * clang-tidy suppression come first, followed by suppression for the enclosing callable and for
 * the whole file; otherwise only the last two are offered.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.codeInspection.SuppressIntentionAction
import com.intellij.codeInspection.SuppressableProblemGroup
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.daemon.OCSuppressionGroup
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.quickfixes.OCSuppressClangForCallable
import com.jetbrains.cidr.lang.quickfixes.OCSuppressClangForFile

class MisraProblemGroup(val file : OCFile, val highlightRange : TextRange, val checkName : String, val canDisableChecks : Boolean, private val myInspectionId : String) : SuppressableProblemGroup {
  /**
   * Assigned in both branches of init, as a val without an initializer must be.
   */
  private val mySuppressIntentionActions: Array<SuppressIntentionAction>

  override fun getSuppressActions(element: PsiElement?): Array<SuppressIntentionAction> {
    return mySuppressIntentionActions
  }

  override fun getProblemName(): String {
    return myInspectionId
  }

  init {
    // One suppression group tagged "ide" with the check name is shared by the callable and file
    // suppressions, so both write the same suppression for this check.
    val suppressionGroup = OCSuppressionGroup("ide",checkName);
    if (canDisableChecks) {
      mySuppressIntentionActions = arrayOf<SuppressIntentionAction>(
        DisableMisraCheckIntentionAction(checkName),
        DisableMisraGroupIntentionAction(checkName),
        ClangTidySuppressIntentionAction(checkName),
        OCSuppressClangForCallable(file, highlightRange, suppressionGroup),
        OCSuppressClangForFile(file, file.textRange, suppressionGroup))
    }
    else {
      mySuppressIntentionActions = arrayOf<SuppressIntentionAction>(
        OCSuppressClangForCallable(file, highlightRange, suppressionGroup),
        OCSuppressClangForFile(file, file.textRange, suppressionGroup))
    }
  }

}
