/*
 * Builds a form row with an arguments text field bound to the debug target parameters, and a
 * button that assembles a command line and passes it to verifyCmdLine. Components are shared
 * through Ref holders, so the checkbox, executable and working-directory refs must be filled
 * before the row is built. The new argument editor is then published to its Ref and to the help
 * component.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.util.ProgramParametersConfigurator
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.selected
import com.intellij.ui.layout.and
import com.intellij.ui.layout.enteredTextSatisfies
import com.intellij.util.text.nullize
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import javax.swing.text.JTextComponent
import kotlin.jvm.internal.Ref

internal class GdbServerArgumentsRowBuilder(
  private val argumentsEditor: Ref.ObjectRef<JTextComponent>,
  private val gdbServerEnabled: Ref.ObjectRef<Cell<JBCheckBox>>,
  private val helpComponent: HelpComponent,
  private val exePath: Ref.ObjectRef<JTextComponent>,
  private val debugTargetParameters: DebugTargetParameters,
  private val workDir: Ref.ObjectRef<JTextComponent>,
  private val project: Project,
) : (Row) -> Unit {
  override fun invoke(row: Row): Unit = with(row) {
    // The field is enabled only while the gdbserver checkbox is selected, and it is stored so the
    // validate button can read its text.
    argumentsEditor.element = textField()
      .label(CLionExecutionBundle.message("debug.targets.edit.label.arguments"))
      .bindText(ProgramParametersProvider(debugTargetParameters), ProgramParametersSetter(debugTargetParameters))
      .enabledIf(gdbServerEnabled.element!!.selected)
      .align(Align.FILL)
      .resizableColumn()
      .component

    helpComponent.argumentsEditor = argumentsEditor.element
    // The button also needs a non-blank executable path, and it expands macros in the arguments
    // and splits them into parameters on each click.
    button(CLionExecutionBundle.message("debug.targets.edit.button.validate")) {
      val cmdLine = GeneralCommandLine().withExePath(exePath.element!!.text).withParameters(
        ProgramParametersConfigurator.expandMacrosAndParseParameters(argumentsEditor.element!!.text)
      )
      // An empty or blank working directory counts as absent, so the work directory is left unset.
      workDir.element?.text?.nullize(true)?.let {
        cmdLine.withWorkDirectory(it);
      }
      verifyCmdLine(project, cmdLine)
    }.enabledIf(gdbServerEnabled.element!!.selected.and(exePath.element!!.enteredTextSatisfies { it.isNotBlank() }))
  }
}
