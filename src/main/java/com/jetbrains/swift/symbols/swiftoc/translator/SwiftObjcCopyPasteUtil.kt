/*
 * Shows a yes/no dialog asking whether pasted code should be converted. The dialog has a don't-ask
 * option, and a choice made with it is saved in ConvertOptions.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.ui.Messages
import com.intellij.refactoring.RefactoringBundle
import com.jetbrains.swift.SwiftBundle

fun showConvertDialog(project: Project): Boolean {
  val yesNoDialog = MessageDialogBuilder
    .yesNo(SwiftBundle.message("converter.dialog.title"), SwiftBundle.message("converter.dialog.message"))
    .yesText(RefactoringBundle.message("yes.button"))
    .noText(RefactoringBundle.message("no.button"))
    .doNotAsk(object : DialogWrapper.DoNotAskOption.Adapter() {
      override fun rememberChoice(isSelected: Boolean, exitCode: Int) {
        // A choice is saved only when the don't-ask box is ticked. The dialog is then suppressed,
        // and conversion stays enabled only if Yes was chosen, so a remembered No turns it off.
        if (isSelected) {
          val options = ConvertOptions.getInstance()
          options.DONT_SHOW_CONVERT_DIALOG = true
          options.ENABLE_CONVERSION = exitCode == Messages.YES
        }
      }
    })
  // True when the user answers yes, which lets the caller go on with the conversion.
  return yesNoDialog.ask(project)
}
