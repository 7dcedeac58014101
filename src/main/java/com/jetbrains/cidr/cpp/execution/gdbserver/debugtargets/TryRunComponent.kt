/*
 * Builds a panel that runs a command taken from a RunParametersHelper, showing its merged stdout
 * and stderr lines in a read-only text area and its exit code in a label. testRun clears the view
 * and pushes the helper into a one-slot shared flow. A coroutine started when the panel is shown
 * collects that flow on the IO dispatcher. Because it uses collectLatest, a newer request cancels
 * an unfinished run, and the finally block kills the process tree if it is still alive.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.ExecutionException
import com.intellij.execution.process.OSProcessUtil
import com.intellij.openapi.application.UI
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.ComponentUtil
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.io.awaitExit
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.launchOnShow
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import java.awt.Dimension
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JScrollPane
import javax.swing.text.JTextComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TryRunComponent {
  private lateinit var testOutput: JTextComponent
  private lateinit var exitCodeLabel: JLabel
  private val panel: DialogPanel
  /**
   * Replay of 1 with DROP_OLDEST keeps only the newest request, so tryEmit never fails, and a
   * request sent before collection starts is still delivered to it.
   */
  private val testRunFlow = MutableSharedFlow<RunParametersHelper>(1, 0, BufferOverflow.DROP_OLDEST)

  init {
    panel = panel {
      row {
        testOutput = textArea().align(Align.FILL).resizableColumn().applyToComponent {
          font = JBFont.create(Font("JetBrains Mono", Font.PLAIN, font.size))
          val scrollPane = ComponentUtil.getParentOfType(JScrollPane::class.java, this)
          // A tiny preferred size on the enclosing scroll pane stops long output from enlarging
          // the dialog; the fill alignment and resizable row set its real size.
          scrollPane?.preferredSize = Dimension(10, 10)
          isEditable = false
        }.component
        resizableRow()
      }
      row {
        exitCodeLabel = label("").align(AlignX.LEFT).component
      }
    }
    installTestOutputRunner(panel)
  }


  val component: JComponent
    get() = panel

  fun testRun(runParametersHelper: RunParametersHelper) {
    // Cleared on the calling thread before emitting; the runner clears again once the earlier run
    // has stopped, so output from an earlier run does not mix with the new one.
    testOutput.text = ""
    exitCodeLabel.text = ""
    testRunFlow.tryEmit(runParametersHelper)
  }

  private fun installTestOutputRunner(dialogPanel: DialogPanel) {
    dialogPanel.launchOnShow("Generic Debug Server - Test Output Runner", Dispatchers.IO) {
      testRunFlow.collectLatest { currentGdbServerParameters ->
        withContext(Dispatchers.UI) {
          testOutput.text = ""
          exitCodeLabel.text = ""
        }
        var process: Process? = null
        try {
          val command = currentGdbServerParameters.expandedCommandLine()
          DebugTargetsCounterUsagesCollector.runValidateGdbServer(currentGdbServerParameters.project, command)

          process = command.createProcess()

          // stderr and stdout lines of the process, merged into one channel
          val channel = produce {
            // Two child coroutines read stderr and stdout concurrently, so lines appear in arrival
            // order; the channel closes only after both children finish.
            launch { this@produce.sendText(process!!.errorReader()) }
            launch { this@produce.sendText(process!!.inputReader()) }
          }
          withContext(Dispatchers.UI) {
            // Runs on the UI dispatcher so each line can be appended directly, and suspends until
            // the channel closes.
            channel.consumeAsFlow().collect { text ->
              testOutput.text += "$text\n"
            }
          }
          // Both streams are drained by now, and after awaitExit, exitValue returns instead of
          // throwing.
          process.awaitExit()
          val exitCode = process.exitValue()
          withContext(Dispatchers.UI) {
            exitCodeLabel.text = CLionExecutionBundle.message("debug.targets.edit.message.exit.code", exitCode)
          }
        }
        catch (e: ExecutionException) {
          withContext(Dispatchers.UI) {
            testOutput.text += e.localizedMessage
          }
        }
        finally {
          // Also reached when a newer run or hiding the panel cancels this one, so a still-running
          // process tree is not left behind.
          process?.let {
            if (it.isAlive) {
              OSProcessUtil.killProcessTree(it)
            }
          }
        }
      }
    }
  }
}
