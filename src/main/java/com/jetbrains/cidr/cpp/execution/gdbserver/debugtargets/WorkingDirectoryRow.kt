/*
 * Adds a labeled folder-chooser field for the debugger working directory. Its text is bound to the
 * debug target parameters through DebuggerWorkingDirGetter and DebuggerWorkingDirSetter.
 * Validation goes to BackgroundValidation, which receives the DebugTargetService coroutine scope
 * and TextFieldTextGetter to read the current text. The path check is the lambda, which returns
 * null when the text passes and a ValidationInfo when it does not.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.openapi.components.service
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindText
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import java.io.File

internal class WorkingDirectoryRow(private val project: Project,
                                   private val debugTargetParameters: DebugTargetParameters) : (Row) -> Unit {
  override fun invoke(row: Row) {
    row.textFieldWithBrowseButton(
      CLionExecutionBundle.message("debug.targets.edit.title.debugger.working.directory"),
      project,
      FileChooserDescriptorFactory.createSingleFolderDescriptor()
    )
      .label(CLionExecutionBundle.message("debug.targets.edit.label.debugger.work.dir"))
      .bindText(
        DebuggerWorkingDirGetter(debugTargetParameters),
        DebuggerWorkingDirSetter(debugTargetParameters)
      )
      .validation(
        BackgroundValidation(
          project.service<DebugTargetService>().coroutineScope,
          TextFieldTextGetter
        ) { path ->
          if (path.isBlank()) {
            // An empty or whitespace-only path passes, so leaving the field blank is accepted.
            null
          }
          else if (runCatching { File(path).isDirectory }.getOrDefault(false)) {
            null
          }
          else {
            // Any other text reaches this branch, including a path whose isDirectory check throws,
            // since runCatching maps that to false. withOKEnabled keeps the dialog confirmable
            // despite the message.
            ValidationInfo(CLionExecutionBundle.message("debug.targets.edit.message.debugger.work.dir.not.found"))
              .withOKEnabled()
          }
        }
      )
      .align(Align.FILL)
      .resizableColumn()
  }
}
