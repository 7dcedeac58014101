/*
 * Runs CLion's onboarding tour as an ordered chain of tasks, built by lessonContent from private
 * LessonContext extensions: UI settings, project view, Learn tool window, indexing, run, debug,
 * completion, intentions and Search Everywhere. Most tasks end by watching editor text, tool
 * window visibility or debugger state, and step back when the sample is edited or the UI drifts.
 * The class fields hold the user's toolbar settings and the Search Everywhere popup location,
 * which tasks save while running and onLessonEnd writes back. onLessonEnd also builds feedback
 * data, reading toolchain names on a pooled thread, before it shows the closing dialog.
 */
package com.intellij.clion.featuresTrainer.lesson.onboarding

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import com.intellij.execution.RunManager
import com.intellij.execution.ui.UIExperiment
import com.intellij.icons.AllIcons
import com.intellij.ide.ui.UISettings
import com.intellij.ide.util.PropertiesComponent
import com.intellij.idea.ActionsBundle
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.util.DimensionService
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.dsl.builder.Panel
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import java.awt.Point
import java.util.concurrent.CompletableFuture
import javax.swing.JTree
import javax.swing.tree.TreePath
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import training.dsl.LearningBalloonConfig
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.LessonUtil
import training.dsl.LessonUtil.restoreIfModified
import training.dsl.LessonUtil.restoreIfModifiedOrMoved
import training.dsl.TaskContext
import training.dsl.TaskRuntimeContext
import training.dsl.TaskTestContext
import training.dsl.checkToolWindowState
import training.dsl.defaultRestoreDelay
import training.dsl.highlightButtonById
import training.dsl.highlightDebugActionsToolbar
import training.dsl.highlightRunToolbar
import training.dsl.parseLessonSample
import training.dsl.sdkConfigurationTasks
import training.dsl.showBalloonOnHighlightingComponent
import training.dsl.showEndOfLessonDialogAndFeedbackForm
import training.dsl.showInvalidDebugLayoutWarning
import training.learn.LearnBundle
import training.learn.course.LessonProperties
import training.learn.lesson.general.run.clearBreakpoints
import training.learn.lesson.general.run.toggleBreakpointTask
import training.ui.getFeedbackProposedPropertyName
import training.ui.shouldCollectFeedbackResults
import training.util.LessonEndInfo
import training.util.OnboardingFeedbackData
import training.util.isToStringContains

class CLionOnboardingTourLesson : CLionLesson("clion.onboarding", CLionLessonsBundle.message("clion.onboarding.lesson.name", LessonUtil.productName)) {
  /**
   * Used both to derive the demo file name and, by substring, to pick which run configurations are
   * deleted before the tour starts.
   */
  private val demoConfigurationName = "main"
  private val demoFileName = "$demoConfigurationName.cpp"
  private val featureTrainerVersion = "feature-trainer-version.txt"
  override val properties = LessonProperties(true, false)
  /**
   * Skips the automated test script for this lesson.
   */
  override val testScriptProperties = TaskTestContext.TestScriptProperties(skipTesting = true)

  /**
   * Stays null until the Search Everywhere task first saves the popup location; onLessonEnd resets
   * it to null after restoring, so a later pass saves again.
   */
  private var backupPopupLocation: Point? = null
  /**
   * These defaults are the values the tour needs; if checkUiSettings finds them already set, it
   * never overwrites these fields, and onLessonEnd writes the same values back, leaving the
   * settings unchanged.
   */
  private var hideToolStripesPreference = false
  private var showMainToolbarPreference = true

  /**
   * Looked up on each access rather than cached in a field.
   */
  private val uiSettings
    get() = UISettings.getInstance()

  /**
   * Feedback data is assigned before the end dialog is shown, and the saved UI settings are
   * written back and broadcast with fireUISettingsChanged so open frames apply them.
   */
  override fun onLessonEnd(project: Project, lessonEndInfo: LessonEndInfo) {
    super.onLessonEnd(project, lessonEndInfo)

    prepareFeedbackData(lessonEndInfo)

    LessonUtil.restorePopupPosition(project, "search.everywhere.popup", backupPopupLocation)
    backupPopupLocation = null
    uiSettings.hideToolStripes = hideToolStripesPreference
    uiSettings.showNewMainToolbar = showMainToolbarPreference
    uiSettings.fireUISettingsChanged()

    showEndOfLessonDialogAndFeedbackForm(lessonEndInfo, project)
  }

  /**
   * Returns early in three cases: feedback collection is off, the module has no primary language
   * (logged as an error), or the feedback flag for that language is already set.
   */
  private fun prepareFeedbackData(lessonEndInfo: LessonEndInfo) {
    if (!shouldCollectFeedbackResults()) {
      return
    }

    val primaryLanguage = module.primaryLanguage ?: run {
      logger<CLionOnboardingTourLesson>().error("Onboarding lesson has no language support for some magical reason")
      return
    }

    val configPropertyName = getFeedbackProposedPropertyName(primaryLanguage)
    if (PropertiesComponent.getInstance().getBoolean(configPropertyName, false)) {
      return
    }

    // The toolchain name list is filled on a pooled thread, so this method does not wait for it,
    // while the default toolchain name is read on the calling thread and falls back to "none" when
    // none is set.
    val toolchainVersions = CompletableFuture<List<String>>()
    ApplicationManager.getApplication().executeOnPooledThread {
      toolchainVersions.complete(CPPToolchains.getInstance().toolchains.map { it.name })
    }
    val defaultToolchain = CPPToolchains.getInstance().defaultToolchain?.name ?: "none"

    primaryLanguage.onboardingFeedbackData = object : OnboardingFeedbackData("CLion Onboarding Tour Feedback", lessonEndInfo) {
      override val feedbackReportId = "clion_onboarding_tour"

      override val additionalFeedbackFormatVersion: Int = 0

      // Lazy, so the value is fixed on first read by either the system data or the agreement rows;
      // if the pooled thread has not finished by then, getNow returns null and "unknown" is kept
      // for the rest of this object's life.
      private val toolchainsText: String by lazy {
        toolchainVersions.getNow(null)?.joinToString() ?: "unknown"
      }

      override val addAdditionalSystemData: JsonObjectBuilder.() -> Unit = {
        put("toolchains", toolchainsText)
        put("used_toolchain", defaultToolchain)
      }

      override val addRowsForUserAgreement: Panel.() -> Unit = {
        row(CLionLessonsBundle.message("clion.onboarding.feedback.system.toolchains")) {
          label(toolchainsText)
        }
        row(CLionLessonsBundle.message("clion.onboarding.feedback.system.used.toolchain")) {
          label(defaultToolchain)
        }
      }

      // Setting this flag makes the check near the top of prepareFeedbackData return early on
      // later lesson ends, so feedback is offered once per property name.
      override fun feedbackHasBeenProposed() {
        PropertiesComponent.getInstance().setValue(configPropertyName, true, false)
      }
    }
  }

  /**
   * Adds the welcome-screen hint only when exactly one project is open; with two open projects the
   * epilog gets an empty string.
   */
  private fun returnToWelcomeScreenRemark(): String {
    val isSingleProject = ProjectManager.getInstance().openProjects.size == 1
    return if (isSingleProject) CLionLessonsBundle.message("clion.onboarding.return.to.welcome") else ""
  }

  /**
   * Order matters: stale "main" configurations and breakpoints are cleared, and the UI is fixed,
   * before the sample is loaded, and each later section relies on the editor state left by the one
   * before it.
   */
  override val lessonContent: LessonContext.() -> Unit = {
    prepareRuntimeTask {
      // Drop run configurations left over from a previous pass of the tour
      configurations().forEach { runManager().removeConfiguration(it) }
    }
    clearBreakpoints()
    checkUiSettings()
    projectTasks()
    prepareSample(sample, false)
    openLearnToolwindow()
    sdkConfigurationTasks()

    task {
      text(CLionLessonsBundle.message("clion.onboarding.section2.intro"))
    }

    task {
      text(CLionLessonsBundle.message("clion.onboarding.section2.lets.check.cmake.intro"))
    }

    waitIndexingTasks()
    runTasks()
    debugTasks()
    completionSteps()
    waitBeforeContinue(500)
    contextActions()
    waitBeforeContinue(500)
    searchEverywhereTasks()

    task {
      text(CLionLessonsBundle.message("clion.onboarding.epilog", returnToWelcomeScreenRemark()))
    }
  }

  private fun LessonContext.checkUiSettings() {
    showInvalidDebugLayoutWarning()
    // The else branch runs only when tool stripes are shown and the new main toolbar is on, so no
    // setting has to be changed or saved.
    if (uiSettings.hideToolStripes || !uiSettings.showNewMainToolbar) {
      task {
        text(CLionLessonsBundle.message("clion.onboarding.change.ui.settings"))
      }
      // Tool stripes and the new main toolbar are needed by the tour; the user's choice is restored at the end
      prepareRuntimeTask {
        // Saved inside a runtime task, so the values are the ones present when the lesson runs,
        // not when its content is built.
        hideToolStripesPreference = uiSettings.hideToolStripes
        showMainToolbarPreference = uiSettings.showNewMainToolbar

        uiSettings.hideToolStripes = false
        uiSettings.showNewMainToolbar = true
        uiSettings.fireUISettingsChanged()
      }
    }
    else {
      task {
        text(CLionLessonsBundle.message("clion.onboarding.ui.settings.intro"))
      }
      task {
        text(CLionLessonsBundle.message("clion.onboarding.ui.settings.ok"))
      }
    }
  }

  private fun LessonContext.projectTasks() {
    // Matches the third path component (index 2), the level where the demo file is expected under
    // the tree root; the pathCount check keeps getPathComponent in range for shorter paths.
    fun isDemoFilePath(path: TreePath) =
      path.pathCount >= 3 && isToStringContains(path.getPathComponent(2), demoFileName)

    prepareRuntimeTask {
      LessonUtil.hideStandardToolwindows(project)
    }

    task {
      text(CLionLessonsBundle.message("clion.onboarding.project.view.description"))
    }

    task {
      text(CLionLessonsBundle.message("clion.onboarding.open.project.view"))
      stateCheck {
        ToolWindowManager.getInstance(project).getToolWindow(ToolWindowId.PROJECT_VIEW)?.isVisible == true
      }
    }

    task {
      text(CLionLessonsBundle.message("clion.onboarding.balloon.project.directory"), LearningBalloonConfig(Balloon.Position.atRight, 0, true))
      triggerAndBorderHighlight().treeItem { _: JTree, path: TreePath ->
        isDemoFilePath(path)
      }
      restoreByUi()
    }

    task {
      text(CLionLessonsBundle.message("clion.onboarding.balloon.open.file", strong(demoFileName)), LearningBalloonConfig(Balloon.Position.atRight, 0, true))
      stateCheck { virtualFile.name == demoFileName }
      // Goes back to the previous step only when the demo file is not the current file and the
      // project view has been hidden again.
      restoreState {
        virtualFile.name != demoFileName &&
        ToolWindowManager.getInstance(project).getToolWindow(ToolWindowId.PROJECT_VIEW)?.isVisible != true
      }
    }
  }

  private fun LessonContext.openLearnToolwindow() {
    task {
      text(CLionLessonsBundle.message("clion.onboarding.learn.toolwindow.intro"))
    }

    task {
      text(CLionLessonsBundle.message("clion.onboarding.balloon.open.learn.toolbar", strong(LearnBundle.message("toolwindow.stripe.Learn"))),
           LearningBalloonConfig(Balloon.Position.atRight, 0, true))
      stateCheck {
        ToolWindowManager.getInstance(project).getToolWindow("Learn")?.isVisible == true
      }
      restoreIfModified(sample)
    }

    prepareRuntimeTask {
      // Returns keyboard focus to the editor after the Learn tool window is opened, so the
      // following tasks act on the sample text.
      IdeFocusManager.getInstance(project).requestFocus(editor.contentComponent, true)
    }
  }

  private fun LessonContext.waitIndexingTasks() {
    task {
      text(CLionLessonsBundle.message("clion.onboarding.indexing.description"))
    }

    task {
      text(CLionLessonsBundle.message("clion.onboarding.wait.indexing"))
      // Completes once the project leaves dumb mode, i.e. indexing has finished.
      stateCheck { !DumbService.isDumb(project) }
    }

    waitBeforeContinue(300)

    prepareRuntimeTask {
      IdeFocusManager.getInstance(project).requestFocus(editor.contentComponent, true)
    }
  }

  private fun LessonContext.runTasks() {
    highlightRunToolbar(false, false)

    task {
      text(CLionLessonsBundle.message("clion.onboarding.run.intro"))
    }

    task {
      text(CLionLessonsBundle.message("clion.onboarding.run.options",
                                      icon(AllIcons.Actions.Compile),
                                      icon(AllIcons.Actions.Execute),
                                      icon(AllIcons.Actions.StartDebugger),
                                      icon(AllIcons.General.RunWithCoverage),
                                      icon(AllIcons.Actions.Profile),
                                      icon(AllIcons.Actions.StartMemoryProfile)))
      text(CLionLessonsBundle.message("clion.onboarding.run.sample", icon(AllIcons.Actions.Execute), action("Run")))
      text(CLionLessonsBundle.message("clion.onboarding.run.sample.balloon", icon(AllIcons.Actions.Execute), action("Run")),
           LearningBalloonConfig(Balloon.Position.below, 0))
      // The task passes when the Run tool window becomes visible, and reverts if the sample text
      // is changed.
      checkToolWindowState("Run", true)
      restoreIfModified(sample)
    }
  }

  private fun LessonContext.debugTasks() {
    clearBreakpoints()

    // Captured by the lambdas below; the (0, 0) placeholder is replaced at runtime with the line
    // of the sample's first caret marker, the "return result" line.
    var logicalPosition = LogicalPosition(0, 0)
    prepareRuntimeTask {
      logicalPosition = editor.offsetToLogicalPosition(sample.startOffset)
    }
    caret(sample.startOffset)

    // Receives a provider lambda rather than a value, so it reads the position set by the runtime
    // task, not the initial (0, 0).
    toggleBreakpointTask(sample, { logicalPosition }, false) {
      text(CLionLessonsBundle.message("clion.onboarding.balloon.click.here"))
    }

    highlightButtonById("Debug", false, false)

    actionTask("Debug") {
      showBalloonOnHighlightingComponent(CLionLessonsBundle.message("clion.onboarding.balloon.start.debugging", action("Debug")))
      // Returns to the breakpoint step if no line breakpoint remains on the line that was computed
      // above.
      restoreState {
        XDebuggerManager.getInstance(project).breakpointManager.allBreakpoints.none {
          (it as? XLineBreakpoint<*>)?.line == logicalPosition.line
        }
      }
      restoreIfModified(sample)
      CLionLessonsBundle.message("clion.onboarding.start.debugging", icon(AllIcons.Actions.StartDebugger))
    }

    // Stores the id of the "debug panel" task so the following task can roll back to it when the
    // debug session ends early.
    var debuggerGotItTaskId: TaskContext.TaskId? = null
    task {
      debuggerGotItTaskId = taskId
      text(CLionLessonsBundle.message("clion.onboarding.balloon.about.debug.panel"))
      stateCheck { XDebuggerManager.getInstance(project).currentSession != null }
    }

    highlightDebugActionsToolbar()

    task {
      text(CLionLessonsBundle.message("clion.onboarding.debug.actions"))
      restoreState(restoreId = debuggerGotItTaskId) {
        XDebuggerManager.getInstance(project).currentSession == null
      }
    }

    highlightButtonById("Stop", false, false)

    task {
      // The new debugger UI places the balloon above the button, the classic one to its right;
      // among several matching Stop buttons, the one highest on screen (smallest y) is chosen.
      val position = if (UIExperiment.isNewDebuggerUIEnabled()) Balloon.Position.above else Balloon.Position.atRight
      showBalloonOnHighlightingComponent(CLionLessonsBundle.message("clion.onboarding.balloon.stop.debugging"), position, 35) { list ->
        list.minByOrNull { it.locationOnScreen.y }
      }
      text(CLionLessonsBundle.message("clion.onboarding.stop.debugging", icon(AllIcons.Actions.Suspend)))
      restoreIfModified(sample)
      stateCheck { XDebuggerManager.getInstance(project).currentSession == null }
    }

    prepareRuntimeTask {
      LessonUtil.hideStandardToolwindows(project)
    }
  }

  private fun LessonContext.completionSteps() {
    prepareRuntimeTask {
      // Inserts at the sample's id=2 marker, right after "return result", giving "return result /
      // double(values<caret>);" with the caret after "values".
      setSample(sample.insertAtPosition(2, " / double(values<caret>)"))
    }

    task {
      text(CLionLessonsBundle.message("clion.onboarding.completion.intro"))
    }

    task {
      text(CLionLessonsBundle.message("clion.onboarding.type.dot", code(".")))
      triggerAndBorderHighlight().listItem { item -> item.toString().contains("size") }
      restoreIfModifiedOrMoved()
    }

    task {
      text(CLionLessonsBundle.message("clion.onboarding.select.item", code("size"), action("EditorChooseLookupItem")))
      text(CLionLessonsBundle.message("clion.onboarding.invoke.completion.tip", action("CodeCompletion")))
      stateCheck {
        // Passes only when the whole document equals the sample with ".size()" completed after
        // values, e.g. "return result / double(values.size());".
        editor.document.text == sample.insertAtPosition(2, " / double(values.size())").text
      }
      restoreByUi(delayMillis = defaultRestoreDelay)
    }
  }

  private fun LessonContext.contextActions() {
    val clangTidyMessage = CLionLessonsBundle.message("clion.quick.fix.use.range.based.loop")
    // Places the caret at the first "for", the index-based loop in find_average.
    caret("for")

    task("ShowIntentionActions") {
      text(CLionLessonsBundle.message("clion.onboarding.invoke.intentions.for.code", action(it)))
      trigger(it)
      restoreIfModifiedOrMoved()
    }

    task {
      text(CLionLessonsBundle.message("clion.onboarding.select.fix", strong(clangTidyMessage)))
      // The loop fix is detected by the old "for (int i" header no longer being present, not by
      // checking the new loop text.
      stateCheck { !editor.document.text.contains("for (int i") }
      restoreByUi()
    }

    // The first "values" is the by-value parameter of find_average, the target of the intention.
    caret("values")

    task("ShowIntentionActions") {
      text(CLionLessonsBundle.message("clion.onboarding.invoke.intentions.for.parameter", action(it)))
      trigger(it)
      restoreIfModifiedOrMoved()
    }

    task {
      text(CLionLessonsBundle.message("clion.onboarding.apply.intention"))
      // Succeeds once the parameter has been rewritten to a const reference.
      stateCheck { editor.document.text.contains("const std::vector<double> &values") }
      restoreByUi()
    }
  }

  private fun LessonContext.searchEverywhereTasks() {
    val toggleCase = ActionsBundle.message("action.EditorToggleCase.text")
    // The caret is moved to the "AVERAGE" string literal in main, which the Toggle Case action
    // will change.
    caret("AVERAGE", true)

    task("SearchEverywhere") {
      text(CLionLessonsBundle.message("clion.onboarding.search.everywhere", action(it), strong(toggleCase)))
      trigger(it)
      restoreIfModifiedOrMoved()
    }

    task {
      transparentRestore = true
      before {
        // Remember where the popup was so that its position can be restored when the lesson ends
        if (backupPopupLocation == null) {
          backupPopupLocation = DimensionService.getInstance().getLocation("search.everywhere.popup", project)
        }
      }
      text(CLionLessonsBundle.message("clion.onboarding.search.everywhere.description",
                                      code("AVERAGE"),
                                      code(CLionLessonsBundle.message("clion.onboarding.toggle.case.part"))))
      // Passes when an item whose text contains the EditorToggleCase action id appears in the
      // Search Everywhere list.
      triggerAndBorderHighlight().listItem { item -> item.toString().contains("EditorToggleCase") }
      restoreByUi()
      restoreIfModifiedOrMoved()
    }

    task {
      text(CLionLessonsBundle.message("clion.onboarding.apply.action", strong(toggleCase)))
      // Toggle Case lowercases the literal, so "AVERAGE " becomes "average " and the document then
      // contains a quote followed by "average".
      stateCheck { editor.document.text.contains("\"average") }
      restoreByUi()
    }

    // Shown as closing text without a task, so no user action is checked here.
    text(CLionLessonsBundle.message("clion.onboarding.case.changed"))
  }

  /**
   * The plain <caret> marker supplies sample.startOffset, used for the breakpoint line, and <caret
   * id=2/> is the numbered position used by insertAtPosition in completionSteps.
   */
  internal val sample: LessonSample = parseLessonSample("""#include <iostream>
#include <vector>

double find_average(std::vector<double> values)
{
    double result = 0;
    for (int i = 0; i < values.size(); ++i)
        result += values[i];

    <caret>return result<caret id=2/>;
}

int main() {
    std::cout << "AVERAGE " << find_average({5, 6, 7, 8}) << '\n';
}""")

  private fun TaskRuntimeContext.runManager(): RunManager = RunManager.getInstance(project)

  /**
   * Substring filter: any configuration whose name contains "main", such as "main" or
   * "main-debug", is returned and so deleted at the start of the tour.
   */
  private fun TaskRuntimeContext.configurations() = runManager().allSettings.filter { demoConfigurationName in it.name }
}
