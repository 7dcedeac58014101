/*
 * Quick-fix that turns off one MISRA check by name, editing the C++ check list when the name
 * starts with "clion-misra-cpp" and the C check list otherwise.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.openapi.util.text.StringUtil
import com.jetbrains.cidr.lang.OCInspectionsBundle
import com.jetbrains.cidr.lang.inspections.MisraInspection

class DisableMisraCheckIntentionAction(private val myCheckName: String) : DisableMisraIntentionAction() {
  private val isCppCheck = myCheckName.startsWith("clion-misra-cpp")
  override fun getText(): String {
    return OCInspectionsBundle.message("inspection.disable.clangTidy.check", StringUtil.wrapWithDoubleQuote(myCheckName))
  }

  /**
   * The chosen list string is replaced by ClangTidyUtil.disableCheck's result and written back
   * into the inspection's field.
   */
  override fun modifyConfiguration(inspection: MisraInspection) {
    if (isCppCheck) {
      inspection.myMisraCPPChecks = ClangTidyUtil.disableCheck(inspection.myMisraCPPChecks, myCheckName)
    }
    else {
      inspection.myMisraCChecks = ClangTidyUtil.disableCheck(inspection.myMisraCChecks, myCheckName)
    }
  }
}
