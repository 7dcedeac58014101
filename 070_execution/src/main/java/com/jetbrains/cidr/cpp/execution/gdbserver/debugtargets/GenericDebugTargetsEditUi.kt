/*
 * Builds the three Kotlin UI DSL panels that edit a debug target's gdbserver, target and GDB
 * settings. Every field is bound to a property of the shared DebugTargetParameters, so the values
 * are read from it and written back to it. The gdbserver tab sends executable and
 * working-directory edits to a HelpComponent. Its Verify button runs the command line currently
 * typed in a modal dialog that streams the output and shows the exit code. Dependent controls are
 * enabled by a predicate taken from a checkbox or radio button in an earlier row, so rows must be
 * built top to bottom before those predicates are dereferenced.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.process.ProcessCloseUtil
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.bind
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.onChanged
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.whenStateChangedFromUi
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.ui.layout.selected
import com.intellij.util.execution.ParametersListUtil
import com.intellij.util.io.awaitExit
import com.intellij.util.io.readLineAsync
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import com.jetbrains.cidr.cpp.execution.gdbserver.ConnectionMode
import com.jetbrains.cidr.cpp.execution.gdbserver.DownloadType
import java.io.BufferedReader
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.event.DocumentEvent
import javax.swing.text.JTextComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.produce

fun createGdbServerTab(
  project: Project,
  disposable: Disposable,
  debugTargetParameters: DebugTargetParameters,
  diagnosticsCallBack: () -> Any,
): DialogPanel = panel {
  // These nullable locals are assigned as each row lambda runs; later rows dereference them with
  // !!, which only works because the panel builds rows in declaration order.
  var exePath: JTextComponent? = null
  var workDir: JTextComponent? = null
  var gdbServerEnabled: ComponentPredicate? = null
  var argumentsEditor: JTextComponent? = null
  // The help component runs its work in the DebugTargetService coroutine scope and is tied to the
  // given disposable for cleanup.
  val dialogCoroutineScope = project.service<DebugTargetService>().coroutineScope
  val helpComponent = HelpComponent(dialogCoroutineScope, disposable)

  row {
    // The checkbox's selected state becomes the predicate that enables every other control on this
    // tab; diagnosticsCallBack fires only for changes made by the user, not for programmatic
    // resets.
    gdbServerEnabled = checkBox(CLionExecutionBundle.message("debug.targets.edit.checkbox.gdbserver"))
      .bindSelected(debugTargetParameters::gdbServerEnabled)
      .whenStateChangedFromUi(disposable) { diagnosticsCallBack() }
      .component.selected
  }
  row {
    label(CLionExecutionBundle.message("debug.targets.edit.label.gdbserver"))
    exePath = textFieldWithBrowseButton(project = project)
      .bindText(debugTargetParameters::gdbServerExecutable)
      .align(AlignX.FILL)
      .enabledIf(gdbServerEnabled!!)
      .component.textField
    exePath!!.document.addDocumentListener(object : DocumentAdapter() {
      override fun textChanged(e: DocumentEvent) {
        // workDir is read with a safe call because its row is created after this one, so an early
        // text change can arrive while it is still null.
        helpComponent.notifyExecutableChanged(exePath!!.text, workDir?.text.orEmpty())
      }
    })
  }.layout(RowLayout.LABEL_ALIGNED)
  row {
    label(CLionExecutionBundle.message("debug.targets.edit.label.arguments"))
    argumentsEditor = expandableTextField()
      .bindText(debugTargetParameters::gdbServerArguments)
      .align(AlignX.FILL)
      .enabledIf(gdbServerEnabled!!)
      .component
    button(CLionExecutionBundle.message("debug.targets.edit.button.verify")) {
      // The command is built from the text currently in the fields, not from the bound parameters,
      // so unapplied edits can be tested; for example, arguments -p 3333 "a b" are split into the
      // three parameters -p, 3333 and a b.
      verifyCmdLine(project, GeneralCommandLine(exePath!!.text)
        .withParameters(ParametersListUtil.parse(argumentsEditor!!.text))
        .withWorkDirectory(workDir!!.text))
    }.enabledIf(gdbServerEnabled!!)
  }.layout(RowLayout.LABEL_ALIGNED)
  row {
    label(CLionExecutionBundle.message("debug.targets.edit.label.working.directory"))
    workDir = textFieldWithBrowseButton(project = project)
      .bindText(debugTargetParameters::gdbServerWorkingDirectory)
      .align(AlignX.FILL)
      .enabledIf(gdbServerEnabled!!)
      .component.textField
    workDir!!.document.addDocumentListener(object : DocumentAdapter() {
      override fun textChanged(e: DocumentEvent) {
        helpComponent.notifyExecutableChanged(exePath?.text.orEmpty(), workDir!!.text)
      }
    })
  }.layout(RowLayout.LABEL_ALIGNED)
  row {
    label(CLionExecutionBundle.message("debug.targets.edit.label.startup.delay"))
    intTextField()
      .bindIntText(debugTargetParameters::gdbServerStartupDelay)
      .enabledIf(gdbServerEnabled!!)
  }.layout(RowLayout.LABEL_ALIGNED)
  group(CLionExecutionBundle.message("debug.targets.edit.group.help"), indent = false) {
    row {
      cell(helpComponent.component)
        .align(Align.FILL)
        .enabledIf(gdbServerEnabled!!)
    }.resizableRow()
  }.resizableRow()

  // Runs once after all rows exist, so both fields are non-null and the help reflects their
  // starting contents.
  helpComponent.notifyExecutableChanged(exePath!!.text, workDir!!.text)
}

/**
 * Shows a modal dialog that runs the command line, appends each stdout line to a text area and
 * then shows the exit code.
 */
private fun verifyCmdLine(project: Project, cmdLine: GeneralCommandLine) {
  var output: JBTextArea? = null
  var exitCodeLabel: JLabel? = null
  var gdbServerProcess: Process? = null

  // Reads until readLineAsync returns null at end of stream, sending each line to the channel; use
  // closes the reader when reading stops.
  suspend fun ProducerScope<String>.sendText(reader: BufferedReader) {
    reader.use {
      while (true) {
        val line = it.readLineAsync() ?: break
        send(line)
      }
    }
  }

  val runPanel = panel {
    row {
      textField()
        .text(cmdLine.commandLineString)
        .align(AlignX.FILL)
        .resizableColumn()
        .enabled(false)
    }
    row {
      output = textArea()
        .align(Align.FILL)
        .component
    }.resizableRow()
    row {
      exitCodeLabel = label("").component
    }.resizableRow()
  }

  // Only an OK button is offered; disposing the dialog destroys a process that is still running
  // and closes its streams, so closing the dialog stops the server.
  object : DialogWrapper(false) {
    init {
      title = CLionExecutionBundle.message("debug.targets.edit.title.validate.gdbserver")
      init()
    }

    override fun dispose() {
      super.dispose()
      gdbServerProcess?.let { it.destroy(); ProcessCloseUtil.close(it) }
    }

    override fun createActions(): Array<Action> {
      return arrayOf(okAction)
    }

    override fun createCenterPanel(): JComponent = runPanel
  }.also {
    // The coroutine is launched before show(), which blocks for a modal dialog;
    // ModalityState.any() lets this EDT coroutine keep running while that dialog is open.
    project.service<DebugTargetService>().coroutineScope.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      try {
        val process = cmdLine.createProcess()

        gdbServerProcess = process

        // A child producer coroutine reads the process output, while this loop appends the lines
        // to the text area.
        val channel = produce {
          sendText(process.inputStream.bufferedReader())
        }
        // Receiving ends with an exception once the producer has closed the channel
        try {
          // The loop has no normal exit: it stops only when receive throws, and any Throwable is
          // caught and dropped here.
          while (true) {
            output?.append("${channel.receive()}\n")
          }
        }
        catch (e: Throwable) {
        }

        // The coroutine waits for exit so the finally block can read the exit value. If
        // createProcess threw, gdbServerProcess was never set and the label shows -1.
        process.awaitExit()
      }
      catch (e: ExecutionException) {
        output?.append(e.localizedMessage)
      }
      finally {
        exitCodeLabel!!.text = CLionExecutionBundle.message("debug.targets.edit.message.exit.code", gdbServerProcess?.exitValue() ?: -1)
      }
    }
    it.show()
  }
}

fun createTargetTab(
  debugTargetParameters: DebugTargetParameters,
  diagnosticsCallBack: () -> Any,
): DialogPanel = panel {
  // Used as the console port's validation range: for example, 80 fails validation, while 1025 and
  // 65535 are accepted.
  val acceptableIpPortRange = 1025..65535
  buttonsGroup(CLionExecutionBundle.message("debug.targets.edit.label.download.executable")) {
    // One radio button per DownloadType entry, labelled by its toString; the group binding maps
    // the selected value to downloadType.
    DownloadType.entries.forEach {
      row { radioButton(it.toString(), it) }
    }
  }.bind({ debugTargetParameters.downloadType }, { debugTargetParameters.downloadType = it })
  row(CLionExecutionBundle.message("debug.targets.edit.label.console")) {
    intTextField(acceptableIpPortRange)
      .bindIntText(debugTargetParameters::consolePort)
      .onChanged { diagnosticsCallBack() }
  }.layout(RowLayout.LABEL_ALIGNED)
  // Stored as a plain boolean; nothing on this panel enables or disables the reset command field
  // based on it.
  row {
    checkBox(CLionExecutionBundle.message("debug.targets.edit.checkbox.reset.after.download"))
      .bindSelected(debugTargetParameters::resetAfterDownload)
  }.layout(RowLayout.LABEL_ALIGNED)
  group(CLionExecutionBundle.message("debug.targets.edit.group.reset")) {
    row {
      textField()
        .bindText(debugTargetParameters::resetCommand)
        .align(AlignX.FILL)
    }
  }
}

fun createGdbTab(
  project: Project,
  debugTargetParameters: DebugTargetParameters,
  diagnosticsCallBack: () -> Any,
): DialogPanel = panel {
  // Assigned from the CUSTOM_SCRIPT radio button while the group is built; the !! below throws if
  // ConnectionMode has no such entry.
  var customScriptEnabled: ComponentPredicate? = null
  row {
    label(CLionExecutionBundle.message("debug.targets.edit.label.debugger"))
    textFieldWithBrowseButton(project = project)
      .bindText(debugTargetParameters::debuggerExecutable)
      .align(AlignX.FILL)
  }.layout(RowLayout.LABEL_ALIGNED)
  row {
    label(CLionExecutionBundle.message("debug.targets.edit.label.symbol.file"))
    textFieldWithBrowseButton(project = project)
      .bindText(debugTargetParameters::symbolFile)
      .align(AlignX.FILL)
  }.layout(RowLayout.LABEL_ALIGNED)
  row {
    label(CLionExecutionBundle.message("debug.targets.edit.label.port"))
    // Unlike the console port, the GDB port field is given no range, so any integer is accepted.
    intTextField()
      .bindIntText(debugTargetParameters::gdbPort)
  }.layout(RowLayout.LABEL_ALIGNED)
  buttonsGroup(CLionExecutionBundle.message("debug.targets.edit.debugger.group.connection")) {
    ConnectionMode.entries.forEach { mode ->
      row {
        val button = radioButton(mode.toString(), mode)
          .onChanged { diagnosticsCallBack() }
        if (mode == ConnectionMode.CUSTOM_SCRIPT) {
          customScriptEnabled = button.component.selected
        }
      }
    }
  }.bind({ debugTargetParameters.connectionMode }, { debugTargetParameters.connectionMode = it })
  row {
    label(CLionExecutionBundle.message("debug.targets.edit.label.custom.script"))
      .enabledIf(customScriptEnabled!!)
  }
  row {
    // The script text area is enabled only while the custom-script connection mode is selected.
    textArea()
      .bindText(debugTargetParameters::customScript)
      .align(Align.FILL)
      .enabledIf(customScriptEnabled!!)
  }.resizableRow()
}
