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
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.bind
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.io.awaitExit
import com.intellij.util.io.readLineAsync
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import java.io.BufferedReader
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.text.JTextComponent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.launch

/** The console port must be an unprivileged port. */
private val ACCEPTABLE_IP_PORT_RANGE = 1025..65535

/**
 * The debugger tab of a debug target: debugger, its working directory and environment, and how it
 * connects to the server (remote string or custom script).
 */
fun createGdbTab(project: Project, debugTargetParameters: DebugTargetParameters, diagnosticsCallBack: () -> Any): DialogPanel = panel {
  val customScriptEnabled = Ref.ObjectRef<Cell<JBRadioButton>>()
  row(init = GdbDebuggerRow(project, debugTargetParameters))
  row(init = WorkingDirectoryRow(project, debugTargetParameters))
  row(init = EnvironmentVariablesRow(debugTargetParameters))
  buttonsGroup(CLionExecutionBundle.message("debug.targets.edit.debugger.group.connection"),
               init = ConnectionModeButtonsGroup(customScriptEnabled, diagnosticsCallBack))
    .bind(ConnectionModeGetter(debugTargetParameters), ConnectionModeSetter(debugTargetParameters))
  // Both rows read the custom-script radio button, so they follow the group that creates it.
  row(init = RemoteStringRowBuilder(customScriptEnabled, debugTargetParameters))
  row(init = CustomScriptRowBuilder(customScriptEnabled, debugTargetParameters))
}

/**
 * The GDB server tab: whether the target's server is started, its executable, arguments, working
 * directory, environment and warm-up delay, with the server's help below.
 */
fun createGdbServerTab(project: Project,
                       disposable: Disposable,
                       debugTargetParameters: DebugTargetParameters,
                       diagnosticsCallBack: () -> Any): DialogPanel = panel {
  val dialogCoroutineScope = project.service<DebugTargetService>().coroutineScope
  val helpComponent = HelpComponent(dialogCoroutineScope, disposable)
  val gdbServerEnabled = Ref.ObjectRef<Cell<JBCheckBox>>()
  val exePath = Ref.ObjectRef<JTextComponent>()
  val workDir = Ref.ObjectRef<JTextComponent>()
  val argumentsEditor = Ref.ObjectRef<JTextComponent>()
  // The enabled row fills the checkbox ref and the executable row the path ref, which the rows
  // below read while they are built.
  row(init = GdbServerEnabledRow(gdbServerEnabled, disposable, debugTargetParameters, diagnosticsCallBack))
  row(init = GdbServerExecutableRow(project, helpComponent, exePath, dialogCoroutineScope, gdbServerEnabled, workDir,
                                    debugTargetParameters))
  row(init = GdbServerArgumentsRowBuilder(argumentsEditor, gdbServerEnabled, helpComponent, exePath, debugTargetParameters,
                                          workDir, project))
  row(init = GdbServerWorkingDirRowBuilder(project, dialogCoroutineScope, gdbServerEnabled, debugTargetParameters, helpComponent,
                                           exePath, workDir))
  row(init = GdbServerEnvironmentRow(gdbServerEnabled, debugTargetParameters))
  row(init = StartupDelayRowBuilder(debugTargetParameters))
  group(CLionExecutionBundle.message("debug.targets.edit.group.help"), init = GdbServerHelpGroup(helpComponent, gdbServerEnabled))
  // The document listeners only see later edits, so the help is primed with the bound values.
  helpComponent.notifyExecutableChanged(exePath.element?.text.orEmpty(), workDir.element?.text.orEmpty())
}

/**
 * The target tab: when the program is downloaded, the resets around the download and the GDB
 * server console.
 */
fun createTargetTab(debugTargetParameters: DebugTargetParameters, diagnosticsCallBack: () -> Any): DialogPanel = panel {
  buttonsGroup(CLionExecutionBundle.message("debug.targets.edit.label.download.executable"), init = DownloadTypeGroupBuilder)
    .bind(DownloadTypeGetter(debugTargetParameters), DownloadTypeSetter(debugTargetParameters))
  group(CLionExecutionBundle.message("debug.targets.edit.group.reset")) {
    ResetOptionsGroup(debugTargetParameters)(this)
    row(init = ResetCommandRowBuilder(debugTargetParameters))
  }
  row(init = ConsoleRowBuilder(debugTargetParameters, diagnosticsCallBack, ACCEPTABLE_IP_PORT_RANGE))
}

/**
 * Sends every line of the reader to the channel; the reader is closed at its end or on
 * cancellation.
 */
internal suspend fun ProducerScope<String>.sendText(reader: BufferedReader) {
  reader.use {
    while (true) {
      send(it.readLineAsync() ?: break)
    }
  }
}

/**
 * Runs the command line in a modal dialog that shows it, streams its output and then its exit
 * code; closing the dialog closes a process that is still running.
 */
internal fun verifyCmdLine(project: Project, cmdLine: GeneralCommandLine) {
  val output = Ref.ObjectRef<JBTextArea>()
  val exitCodeLabel = Ref.ObjectRef<JLabel>()
  var gdbServerProcess: Process? = null
  val runPanel = panel {
    row(init = CommandLineRow(cmdLine))
    row(init = OutputTextAreaRow(output))
    row(init = ExitCodeLabelRow(exitCodeLabel))
  }

  val dialog = object : DialogWrapper(project, false) {
    init {
      title = CLionExecutionBundle.message("debug.targets.edit.title.validate.gdbserver")
      init()
    }

    override fun dispose() {
      super.dispose()
      gdbServerProcess?.let { it.destroy(); ProcessCloseUtil.close(it) }
    }

    override fun createActions(): Array<Action> = arrayOf(okAction)

    override fun createCenterPanel(): JComponent = runPanel
  }
  // Launched before show(), which blocks while the dialog is open; any modality lets the output
  // reach the modal dialog.
  project.service<DebugTargetService>().coroutineScope.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
    try {
      val process = cmdLine.createProcess()
      gdbServerProcess = process
      val channel = produce(block = ProcessOutputProducer(process))
      for (line in channel) {
        output.element?.append("$line\n")
      }
      process.awaitExit()
    }
    catch (e: ExecutionException) {
      output.element?.append(e.localizedMessage)
    }
    finally {
      exitCodeLabel.element?.text =
        CLionExecutionBundle.message("debug.targets.edit.message.exit.code", gdbServerProcess?.takeIf { !it.isAlive }?.exitValue() ?: -1)
    }
  }
  dialog.show()
}
