/*
 * Builds the gdbserver working-directory row: a folder-chooser text field bound to
 * debugTargetParameters.workingDirectory, enabled only while the gdbserver checkbox is selected.
 * Validation runs through BackgroundValidation, which snapshots the checkbox state and the field
 * text and then checks the path for existence. Each user edit also pushes the executable path and
 * the new directory text to the help component. The gdbServerEnabled ref must be filled before
 * invoke, and exePath before the first user edit, since both are dereferenced with !!.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.selected
import com.intellij.ui.dsl.builder.whenTextChangedFromUi
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import java.io.File
import javax.swing.text.JTextComponent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the working-directory row and publishes its text field through workDir for the arguments
 * row's validate button.
 */
internal class GdbServerWorkingDirRowBuilder(
  private val project: Project,
  private val dialogCoroutineScope: CoroutineScope,
  private val gdbServerEnabled: Ref.ObjectRef<Cell<JBCheckBox>>,
  private val debugTargetParameters: DebugTargetParameters,
  private val helpComponent: HelpComponent,
  private val exePath: Ref.ObjectRef<JTextComponent>,
  private val workDir: Ref.ObjectRef<JTextComponent>,
) : (Row) -> Unit {
  /**
   * The bound getter maps a null workingDirectory to an empty string, so the field starts blank
   * rather than failing.
   */
  override fun invoke(row: Row): Unit = with(row) {
    // The single-folder descriptor limits the browse dialog to choosing one directory.
    textFieldWithBrowseButton(CLionExecutionBundle.message("debug.targets.edit.dialog.title.gdbserver.working.directory"), project,
                              FileChooserDescriptorFactory.createSingleFolderDescriptor())
      .label(CLionExecutionBundle.message("debug.targets.edit.label.debugger.work.dir"))
      .bindText({ debugTargetParameters.workingDirectory.orEmpty() },
                { debugTargetParameters.workingDirectory = it })
      .validation(BackgroundValidation(dialogCoroutineScope,
                                       { gdbServerEnabled.element!!.component.isSelected to it.text },
                                       { (gdbServerEnabled, path) ->
                                         if (!gdbServerEnabled) return@BackgroundValidation null
                                         // A blank path is not flagged, in line with the arguments
                                         // row, which treats a blank directory as unset.
                                         if (path.isBlank()) return@BackgroundValidation null
                                         // runCatching turns any exception from the file check
                                         // into false, so an unusable path shows the warning
                                         // instead of throwing. withOKEnabled keeps the dialog's
                                         // OK button usable despite that warning.
                                         if (runCatching { File(path).isDirectory }.getOrDefault(false)) null
                                         else ValidationInfo(CLionExecutionBundle.message("dialog.message.gdbserver.working.directory.not.found")).withOKEnabled()
                                       }))
      .enabledIf(gdbServerEnabled.element!!.selected)
      .align(Align.FILL)
      .whenTextChangedFromUi {
        // The help view is refreshed with the executable and the new directory text, only on user
        // edits.
        helpComponent.notifyExecutableChanged(exePath.element!!.text, it)
      }.applyToComponent { workDir.element = textField }
  }
}
