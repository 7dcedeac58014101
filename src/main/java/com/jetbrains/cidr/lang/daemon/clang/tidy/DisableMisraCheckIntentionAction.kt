/*
 * Quick-fix action that turns off one named MISRA check in the project's MISRA inspection
 * settings. The base class handles committing the profile, and this class only edits one check
 * list.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.openapi.util.text.StringUtil
import com.jetbrains.cidr.lang.OCInspectionsBundle
import com.jetbrains.cidr.lang.inspections.MisraInspection

class DisableMisraCheckIntentionAction(
  private val myCheckName: String
) : DisableMisraIntentionAction() {

  /**
   * Names starting with "clion-misra-cpp" edit the C++ check list; every other name edits the C
   * list.
   */
  private val isCppCheck = myCheckName.startsWith("clion-misra-cpp")

  override fun getText(): String =
    OCInspectionsBundle.message("inspection.disable.clangTidy.check", StringUtil.wrapWithDoubleQuote(myCheckName))

  override fun modifyConfiguration(inspection: MisraInspection) {
    if (isCppCheck) {
      inspection.myMisraCPPChecks = ClangTidyUtil.disableCheck(inspection.myMisraCPPChecks, myCheckName)
    } else {
      inspection.myMisraCChecks = ClangTidyUtil.disableCheck(inspection.myMisraCChecks, myCheckName)
    }
  }

}
