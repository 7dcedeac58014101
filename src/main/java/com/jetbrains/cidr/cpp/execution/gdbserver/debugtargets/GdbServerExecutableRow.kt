/*
 * Builds the gdbserver executable row: a history-backed text field with a file browser, bound to
 * serverExecutable. Both browsing and typing pass the executable and working-directory texts to
 * the help component, and the inner editor is published through exePath. The field is enabled only
 * while the gdbserver checkbox is selected, and a background check then tests whether the path can
 * be executed.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.observable.util.whenStateChanged
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.textFieldWithHistoryWithBrowseButton
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.selected
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import java.io.File
import javax.swing.text.JTextComponent
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

internal class GdbServerExecutableRow(
  private val project: Project,
  private val helpComponent: HelpComponent,
  private val exePath: Ref.ObjectRef<JTextComponent>,
  private val dialogCoroutineScope: CoroutineScope,
  private val gdbServerEnabled: Ref.ObjectRef<Cell<JBCheckBox>>,
  private val workDir: Ref.ObjectRef<JTextComponent>,
  private val debugTargetParameters: DebugTargetParameters,
) : (Row) -> Unit {
  override fun invoke(row: Row) {
    // The checkbox cell is read with !! here and in the checks below, so GdbServerEnabledRow must
    // be built first; workDir must be filled before any change notification fires.
    row.cell(
      textFieldWithHistoryWithBrowseButton(
        project,
        CLionExecutionBundle.message("debug.targets.edit.title.gdbserver.executable"),
        FileChooserDescriptorFactory.createSingleLocalFileDescriptor(),
        helpComponent.historyProvider,
        { helpComponent.notifyExecutableChanged(it.path, workDir.element!!.text) }
      ).apply {
        // This fires on typing as well as browsing, and it reads both texts through the shared
        // references rather than the chosen file.
        childComponent.whenStateChanged { helpComponent.notifyExecutableChanged(exePath.element!!.text, workDir.element!!.text) }
      }.also {
        // The editor inside the combo field is exposed so the listener above and other rows can
        // read the current path.
        exePath.element = it.childComponent.textEditor
      }
    )
      .label(CLionExecutionBundle.message("debug.targets.edit.label.executable"))
      .bindText({ debugTargetParameters.serverExecutable }, { debugTargetParameters.serverExecutable = it })
      // Warns without blocking OK when the enabled gdbserver path is not executable
      .validation(BackgroundValidation(dialogCoroutineScope,
                                       { it: TextFieldWithHistoryWithBrowseButton ->
                                         gdbServerEnabled.element!!.component.isSelected to it.text
                                       },
                                       { (enabled, text) ->
                                         if (!enabled) return@BackgroundValidation null

                                         // Any exception from File or canExecute counts as not
                                         // executable instead of failing the validation.
                                         val isExecutable =
                                           row.runCatching { File(text).canExecute() }
                                             .getOrDefault(false)

                                         // With the checkbox selected and a non-executable path, a
                                         // warning is shown. With the checkbox cleared, the
                                         // earlier return gives null and the file is never
                                         // checked.
                                         if (isExecutable) null
                                         else ValidationInfo(
                                           CLionExecutionBundle.message("debug.targets.edit.message.gdb.server.not.found")
                                         ).withOKEnabled()
                                       }))
      .enabledIf(gdbServerEnabled.element!!.selected)
      .align(Align.FILL).resizableColumn()
  }
}
