/*
 * Drives an interactive C++ debugging lesson over the embedded sample: it sets up a fresh CMake
 * run configuration, runs the sample, then walks the user through breakpoints, stepping, fixing
 * the bug, rerunning, resuming, muting, run-to-cursor, expression evaluation and stopping. Tasks
 * run in the order they are declared, and each waits for its trigger before the next starts. The
 * debugSession field is the shared state: it is written by the listener in
 * waitForDebugSessionStarted and read by the step-into state check. Restore proposals compare the
 * editor with the original or fixed sample and, if it matches, also check that a debug session is
 * still alive.
 */
package com.intellij.clion.featuresTrainer.lesson.debugger

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.ui.RunConfigurationStartHistory
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerManagerListener
import com.intellij.xdebugger.impl.ui.XDebuggerEmbeddedComboBox
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import com.intellij.xdebugger.impl.ui.tree.nodes.WatchNodeImpl
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfigurationType
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.LessonUtil
import training.dsl.LessonUtil.checkExpectedStateOfEditor
import training.dsl.LessonUtil.highlightInEditor
import training.dsl.LessonUtil.sampleRestoreNotification
import training.dsl.TaskContext
import training.dsl.TaskRuntimeContext
import training.dsl.highlightButtonById
import training.dsl.parseLessonSample
import training.dsl.showInvalidDebugLayoutWarning
import training.learn.CourseManager
import training.learn.LessonsBundle
import training.learn.lesson.general.run.CommonDebugLesson
import training.learn.lesson.general.run.clearBreakpoints
import training.learn.lesson.general.run.runSample
import training.learn.lesson.general.run.toggleBreakpointTask
import training.statistic.LessonStartingWay
import training.ui.LearningUiHighlightingManager
import training.util.WeakReferenceDelegator

class CLionDebuggerBasicLesson : CLionLesson("Execution.Debug", CLionLessonsBundle.message("clion.debug.lesson.name")) {

  companion object {
    /**
     * Completes once any run configuration's name ends with "welcome", so the lesson waits for the
     * configuration created in the runtime setup below.
     */
    fun LessonContext.checkIfWelcomeConfigurationExists() {
      task {
        stateCheck {
          val runManager = RunManager.getInstance(project)
          runManager.allConfigurationsList.any { it.name.endsWith("welcome") }
        }
      }
    }
  }

  @Suppress("SpellCheckingInspection")
  override val sampleFilePath: String = "main.cpp"

  /**
   * Lazy because sample is declared below and property initializers run in order. The edit turns
   * "s.substr(0,s.find(' '))" into "s.substr(s.find(' '))".
   */
  private val afterFixText by lazy {
    sample.text.replaceFirst("(0,s.find(' '))", "(s.find(' '))")
  }

  /**
   * The select with id 2 marks the argument whose line the step-into check targets, and id 4 marks
   * the expression to evaluate. With the buggy call, "apple 1" gives "apple" and std::stoi throws.
   * After the fix it gives " 1", and the sum 1+2+3=6 divided by 3 yields 2.
   */
  @Suppress("SpellCheckingInspection", "UnnecessaryVariable", "UnnecessaryLocalVariable")
  val sample: LessonSample = parseLessonSample("""
    #include <iostream>
    #include <string>
    #include <vector>
    #include <stdexcept>
    #include <algorithm>
    #include <numeric>
    
    void check_input(const std::vector<std::string> &value) {
        if (value.empty()) {
            throw std::invalid_argument("Invalid input");
        }
    }
    
    int extract_number(const std::string &s) {
        return std::stoi(<select id=2>s.substr(0,s.find(' '))</select>);
    }
    
    int validate_number(int number) {
        if (number < 0) {
            throw std::invalid_argument("Invalid number");
        }
        return number;
    }
    
    int find_average(const std::vector<std::string> &value) {
        check_input(value);
        int result = 0;
        for (const std::string &s: value) {
            <caret>result += validate_number(extract_number(s));
        }
        <caret id=3/>return <select id=4>result / value.size()</select>;
    }
    
    std::vector<std::string> prepare_values() {
        return {"apple 1", "orange 2", "tomato 3"};
    }
    
    int main() {
        try {
            double average = find_average(prepare_values());
            std::cout << "The average is " << average;
        }
        catch (const std::exception &e) {
            std::cerr << e.what();
        }
        return 0;
    }
    """.trimIndent()
  )

  private val breakpointXRange = LessonUtil.breakpointXRange

  override val helpLinks: Map<String, String>
    get() = mapOf(Pair(LessonsBundle.message("debug.workflow.help.link"),
                       LessonUtil.getHelpLink("debugging-code.html")))
  private var sessionPaused = false

  /**
   * Set on every debug process start and read by the step-into state check, which treats a null
   * value as not yet reached.
   */
  private var debugSession: XDebugSession? by WeakReferenceDelegator()

  @Suppress("SpellCheckingInspection")
  override val lessonContent: LessonContext.() -> Unit = {
    prepareSample(sample)
    waitBeforeContinue(300)
    prepareRuntimeTask {
      // Removes every earlier configuration whose name contains "welcome", so repeated runs of the
      // lesson don't pile them up.
      for (oldSettings in configurations(this)) {
        runManager(this).removeConfiguration(oldSettings)
      }
      // Loading an empty State resets the run history so the new configuration is the one offered.
      RunConfigurationStartHistory.getInstance(project).loadState(RunConfigurationStartHistory.State())

      val settings = runManager(this).createConfiguration("welcome", CMakeAppRunConfigurationType::class.java)
      (settings.configuration as CMakeAppRunConfiguration).onNewConfigurationCreated()
      runManager(this).addConfiguration(settings)
      // Selecting it makes the highlighted Run and Debug buttons launch this configuration.
      RunManager.getInstance(project).selectedConfiguration = settings
    }

    clearBreakpoints()
    showInvalidDebugLayoutWarning()
    caret(29, 9)
    waitBeforeContinue(200)
    checkIfWelcomeConfigurationExists()
    highlightButtonById("Run", false, false)
    runSample("Run", LessonsBundle.message("debug.workflow.run.current"))

    toggleBreakpointTask(sample, { LogicalPosition(28, 6) }, breakpointXRange = breakpointXRange) {
      text(CLionLessonsBundle.message("clion.debug.workflow.exception.description"))
      text(LessonsBundle.message("debug.workflow.toggle.breakpoint", action("ToggleLineBreakpoint")))
    }

    startDebugTask()

    highlightButtonById("StepInto")
    actionTask("StepInto") {
      // The editor check runs first, and the debug-session check only runs when the editor already
      // matches the sample.
      proposeRestore {
        checkExpectedStateOfEditor(sample, false) ?: checkDebugIsRunning()
      }
      CLionLessonsBundle.message("clion.debug.workflow.step.into", action(it), icon(AllIcons.Actions.TraceInto))
    }

    task {
      before {
        LearningUiHighlightingManager.clearHighlights()
      }
      // Passes when the paused frame's line equals the editor line holding the select id 2, which
      // is the return line inside extract_number.
      stateCheck {
        val session = debugSession
        val debugLine = session?.currentStackFrame?.sourcePosition?.line
        val sampleLine = editor.offsetToLogicalPosition(sample.getPosition(2).startOffset).line
        debugLine != null && debugLine == sampleLine
      }

      proposeRestore {
        checkExpectedStateOfEditor(sample, false) ?: checkDebugIsRunning()
      }
    }

    waitBeforeContinue(500)

    highlightInEditor("s.substr(0,s.find(' '))")
    task {
      text(CLionLessonsBundle.message("clion.debug.workflow.fix.error", code("0"), code("substr")))

      // Accepts the half-edited state where "0" is deleted but the comma remains, so no restore is
      // proposed in the middle of the edit.
      val intermediate = sample.text.replaceFirst("(0,", "(,")
      // Offset two characters past the first "(s.", which falls inside the std::stoi call, where
      // the caret goes after a restore.
      val restorePosition = sample.text.indexOf("(s.") + 2
      stateCheck {
        // Only an exact match of the whole document counts, so extra whitespace or other edits
        // keep the task open.
        editor.document.text == afterFixText
      }
      proposeRestore {
        val editorText = editor.document.text
        // Offers a restore only when the text is none of the original, intermediate or fixed
        // versions.
        if (editorText != afterFixText && editorText != intermediate && editorText != sample.text) {
          sampleRestoreNotification(TaskContext.modificationRestoreProposal, LessonSample(sample.text, restorePosition))
        }
        else null
      }
    }

    highlightButtonById("Rerun")
    actionTask("Rerun") {
      CLionLessonsBundle.message("clion.debug.workflow.rerun.debug", action(it), icon(AllIcons.Actions.RestartDebugger))
    }

    task { waitForDebugSessionStarted() }

    highlightButtonById("StepOver")
    actionTask("StepOver") {
      proposeRestore {
        // After the fix, the expected editor state is the fixed text rather than the original
        // sample.
        checkExpectedStateOfEditor(parseLessonSample(afterFixText), false) ?: checkDebugIsRunning()
      }
      LessonsBundle.message("debug.workflow.step.over", code("extract_number"), action(it), icon(AllIcons.Actions.TraceOver))
    }

    highlightButtonById("Resume")
    actionTask("Resume") {
      proposeRestore {
        checkExpectedStateOfEditor(parseLessonSample(afterFixText), false) ?: checkDebugIsRunning()
      }
      LessonsBundle.message("debug.workflow.resume", action(it), icon(AllIcons.Actions.Resume))
    }

    highlightButtonById("XDebugger.MuteBreakpoints")
    actionTask("XDebugger.MuteBreakpoints") {
      proposeRestore {
        checkExpectedStateOfEditor(parseLessonSample(afterFixText), false) ?: checkDebugIsRunning()
      }
      LessonsBundle.message("debug.workflow.mute.breakpoints", icon(AllIcons.Debugger.MuteBreakpoints))
    }
    waitBeforeContinue(500)

    CommonDebugLesson.runToCursorTask(this, sample, afterFixText, "find_average")

    task {
      // Waits until an editable embedded expression combo box is shown and highlights it with
      // pulsation.
      triggerAndBorderHighlight { usePulsation = true }.component { ui: XDebuggerEmbeddedComboBox<*> ->
        ui.isEditable
      }
    }

    caret("result / value.size()", select = true)
    val needToEvaluate = sample.getPosition(4).selection?.let { sample.text.substring(it.first, it.second) }
    task {
      text(CLionLessonsBundle.message("clion.debug.workflow.evaluate.expression", code("result / value.size()")))
      // Completes when some editor component contains exactly the selected "result / value.size()"
      // text.
      triggerUI().component { ui: EditorComponentImpl -> ui.editor.document.text == needToEvaluate }
    }
    task {
      text(LessonsBundle.message("debug.workflow.evaluate.it", LessonUtil.rawEnter()))
      // Completes when the first child of the debugger tree root is a watch node for that
      // expression. An empty root, or a first child of another node type, returns false.
      triggerUI().component { ui: XDebuggerTree ->
        if (ui.root.childCount == 0) return@component false
        (ui.root.getChildAt(0) as? WatchNodeImpl)?.let { resultNode ->
          needToEvaluate == resultNode.expression.expression
        } ?: false
      }
    }

    CommonDebugLesson.stopTask(this)
  }

  private fun runManager(taskContext: TaskRuntimeContext) = RunManager.getInstance(taskContext.project)

  /**
   * Matches by substring, so any name containing "welcome" is included.
   */
  private fun configurations(taskContext: TaskRuntimeContext): List<RunnerAndConfigurationSettings> {
    return runManager(taskContext).allSettings.filter { it.name.contains("welcome") }
  }

  private fun LessonContext.startDebugTask() {
    highlightButtonById("Debug")
    // Starts debugging from the highlighted Debug button, waits for the session to pause, and
    // proposes restoring the sample if the editor text changes meanwhile.
    task("Debug") {
      text(LessonsBundle.message("debug.workflow.start.debug", icon(AllIcons.Actions.StartDebugger), action(it)))

      waitForDebugSessionStarted()

      LessonUtil.restoreIfModified(this, sample)

      test { actions(it) }
    }
  }

  /**
   * Returns a notification that reopens this lesson when no debug session is current, or null when
   * one is running.
   */
  private fun TaskRuntimeContext.checkDebugIsRunning(): TaskContext.RestoreNotification? {
    val currentSession = XDebuggerManager.getInstance(project).currentSession
    if (currentSession == null) {
      return TaskContext.RestoreNotification(LessonsBundle.message("debug.workflow.need.restart.lesson")) {
        CourseManager.getInstance().openLesson(project, this@CLionDebuggerBasicLesson, LessonStartingWay.RESTORE_LINK)
      }
    }
    return null
  }

  private fun TaskContext.waitForDebugSessionStarted() {
    addFutureStep {
      // Tying the connection to lessonDisposable ends the subscription when the lesson is
      // disposed.
      val connection = project.messageBus.connect(lessonDisposable)
      connection.subscribe(XDebuggerManager.TOPIC, object : XDebuggerManagerListener {
        override fun processStarted(debugProcess: XDebugProcess) {
          val session = debugProcess.session
          debugSession = session

          // Make sure breakpoints are not muted in the new session
          invokeLater {
            debugProcess.session.isBreakpointMuted = false
          }

          // The future step completes on the first pause of the new session, for example at the
          // breakpoint. The listener is also removed with lessonDisposable.
          session.addSessionListener(object : XDebugSessionListener {
            override fun sessionPaused() {
              sessionPaused = true
              // Completion is deferred through taskInvokeLater rather than called directly from
              // the debugger callback.
              taskInvokeLater {
                completeStep()
              }
            }
          }, lessonDisposable)
        }
      })
    }
  }
}
