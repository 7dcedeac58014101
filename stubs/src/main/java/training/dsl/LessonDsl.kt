// Stand-in for the host platform's features-trainer lesson DSL: lessons describe their tasks through it; this
// stand-in keeps what the lesson gives (texts, triggers, checks) and runs nothing in an IDE.
package training.dsl

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Component
import java.util.concurrent.CompletableFuture
import javax.swing.Icon
import javax.swing.JList

/** The delay (ms) before a task is restored. */
const val defaultRestoreDelay: Int = 300

/** A sample text with the caret offset (and selection) its `<caret>` / `<select>` marks gave, and the numbered marks. */
class LessonSample(val text: String, val startOffset: Int, val selection: Pair<Int, Int>? = null,
                   val positions: Map<Int, LessonSamplePosition> = emptyMap()) {
  fun getPosition(id: Int): LessonSamplePosition = positions[id] ?: LessonSamplePosition(id, startOffset, selection)

  /** The sample with [inserted] (whose own marks are read) put at the numbered mark [id]. */
  fun insertAtPosition(id: Int, inserted: String): LessonSample {
    val at = getPosition(id).startOffset
    val part = parseLessonSample(inserted)
    val caret = if (inserted.contains("<caret")) at + part.startOffset else startOffset
    return LessonSample(text.substring(0, at) + part.text + text.substring(at), caret, selection, positions)
  }
}

class LessonSamplePosition(val id: Int, val startOffset: Int, val selection: Pair<Int, Int>?)

/** Reads the `<caret>`, `<caret id=N/>`, `<select>` and `<select id=N>...</select>` marks out of a sample text. */
fun parseLessonSample(text: String): LessonSample {
  val mark = Regex("""<caret>|<caret id=(\d+)/>|<select(?: id=(\d+))?>|</select>""")
  val clean = StringBuilder()
  val positions = mutableMapOf<Int, LessonSamplePosition>()
  var openSelect: Pair<Int, Int>? = null
  var last = 0
  for (m in mark.findAll(text)) {
    clean.append(text, last, m.range.first)
    last = m.range.last + 1
    val offset = clean.length
    when {
      m.value == "<caret>" -> positions[0] = LessonSamplePosition(0, offset, null)
      m.value.startsWith("<caret") -> m.groupValues[1].toInt().let { positions[it] = LessonSamplePosition(it, offset, null) }
      m.value == "</select>" -> openSelect?.let { (id, start) -> positions[id] = LessonSamplePosition(id, start, start to offset) }
      else -> openSelect = (m.groupValues[2].toIntOrNull() ?: 0) to offset
    }
  }
  clean.append(text, last, text.length)
  val first = positions[0]
  return LessonSample(clean.toString(), first?.startOffset ?: 0, first?.selection, positions)
}

class LearningBalloonConfig(val side: Balloon.Position, val width: Int, val duplicateMessage: Boolean = false,
                            val highlightingComponent: Component? = null, val delayBeforeShow: Int = 0,
                            val animationCycle: Int = 0, val cornerToPointerDistance: Int = -1,
                            val gotItCallBack: (() -> Unit)? = null)

/** What the task before this one left: its text, caret position, highlighted component and file. */
class PreviousTaskInfo(val text: String = "", val position: LogicalPosition? = null, val ui: Component? = null,
                       val file: VirtualFile? = null, val sample: LessonSample = LessonSample(text, 0))

typealias RestoreNotification = TaskContext.RestoreNotification

/** Texts common to lessons and tasks: how code, actions, shortcuts and icons are written. */
interface LearningDslBase {
  fun code(sourceSample: String): String = "<code>$sourceSample</code>"
  fun shortcut(key: String): String = "<shortcut raw=\"$key\"/>"
  fun action(actionId: String): String = "<action>$actionId</action>"
  fun strong(text: String): String = "<strong>$text</strong>"
  fun icon(icon: Icon): String = "<icon>$icon</icon>"
}

/** What the UI checks of a task are given: the options of a highlight. */
class HighlightingOptions {
  var highlightBorder: Boolean = true
  var highlightInside: Boolean = true
  var usePulsation: Boolean = false
  var clearPreviousHighlights: Boolean = true
  var isHintRequired: Boolean = false
  var limitByVisibleRect: Boolean = true
}

/** A UI trigger: the condition a component or list item must meet; kept, not run. */
class HighlightTriggerParametersContext(val options: HighlightingOptions) {
  val conditions: MutableList<Any> = mutableListOf()

  inline fun <reified T : Component> component(noinline finderFunction: TaskRuntimeContext.(T) -> Boolean) {
    conditions.add(finderFunction)
  }

  fun listItem(checkList: TaskRuntimeContext.(item: Any) -> Boolean) {
    conditions.add(checkList)
  }

  fun treeItem(checkTree: TaskRuntimeContext.(tree: javax.swing.JTree, path: javax.swing.tree.TreePath) -> Boolean) {
    conditions.add(checkTree)
  }

  inline fun <reified T : Component> explicitComponentDetection(noinline finderFunction: TaskRuntimeContext.(T) -> Boolean) {
    conditions.add(finderFunction)
  }

  fun <T : Component> explicitComponentDetection(componentClass: Class<T>, selector: ((candidates: Collection<T>) -> T?)?,
                                                 finderFunction: TaskRuntimeContext.(T) -> Boolean) {
    conditions.add(finderFunction)
  }

  fun <T : Component> explicitComponentPartDetection(componentClass: Class<T>,
                                                     rectangle: TaskRuntimeContext.(T) -> java.awt.Rectangle?) {
    conditions.add(rectangle)
  }
}

/** The UI test of a task; runs nothing here. */
open class TaskTestContext(val project: com.intellij.openapi.project.Project? = null) {
  /** How the UI test of a lesson is run. */
  data class TestScriptProperties(val duration: Int = 15, val skipTesting: Boolean = false)

  val typed: MutableList<String> = mutableListOf()
  val performed: MutableList<String> = mutableListOf()

  /** The editor of the lesson, set when a test runs. */
  lateinit var editor: com.intellij.openapi.editor.Editor

  fun type(text: String) {
    typed.add(text)
  }

  fun actions(vararg actionIds: String) {
    performed.addAll(actionIds)
  }

  fun invokeActionViaShortcut(shortcut: String) {
    performed.add(shortcut)
  }

  fun ideFrame(action: IdeFrameFixture.() -> Unit) {}
}

/** The frame a UI test acts in; finds nothing here. */
class IdeFrameFixture {
  fun button(text: String): ComponentFixture = ComponentFixture()
  fun jListContains(text: String): ListFixture = ListFixture()
  fun actionButton(actionName: String): ComponentFixture = ComponentFixture()

  fun robot(): RobotFixture = RobotFixture()

  inline fun <reified T : javax.swing.JMenuItem> jMenuItem(noinline predicate: (T) -> Boolean): ComponentFixture = ComponentFixture()
}

/** The robot that drives the UI in a test; does nothing here. */
class RobotFixture {
  fun rightClick(component: java.awt.Component) {}
}

open class ComponentFixture {
  fun click() {}
  fun doubleClick() {}
}

class ListFixture : ComponentFixture() {
  fun item(text: String): ComponentFixture = ComponentFixture()
  fun clickItem(text: String) {}
}

/** One task of a lesson: its texts, its triggers and its checks, kept in the order given. */
open class TaskContext(val taskId: TaskId = TaskId(0)) : LearningDslBase {
  data class TaskId(val idx: Int)

  class RestoreNotification(val message: String, val restoreLinkText: String = "", val callback: () -> Unit)

  companion object {
    /** The message of a restore proposed because the sample was modified. */
    const val modificationRestoreProposal: String = "The sample has been modified"
  }

  /** Whether the task is restored without telling the user. */
  var transparentRestore: Boolean = false

  /** The project the lesson runs in: the open project. */
  open val project: com.intellij.openapi.project.Project
    get() = com.intellij.openapi.project.ProjectManager.getInstance().openProjects.firstOrNull() ?: error("No open project")

  val texts: MutableList<String> = mutableListOf()
  val triggers: MutableList<String> = mutableListOf()
  val stateChecks: MutableList<TaskRuntimeContext.() -> Boolean> = mutableListOf()
  val beforeActions: MutableList<TaskRuntimeContext.() -> Unit> = mutableListOf()
  val tests: MutableList<TaskTestContext.() -> Unit> = mutableListOf()
  val restoreChecks: MutableList<TaskRuntimeContext.() -> Boolean> = mutableListOf()

  open fun text(text: String, useBalloon: LearningBalloonConfig? = null) {
    texts.add(text)
  }

  open fun before(preparation: TaskRuntimeContext.() -> Unit) {
    beforeActions.add(preparation)
  }

  open fun trigger(actionId: String) {
    triggers.add(actionId)
  }

  open fun trigger(actionId: String, checkState: TaskRuntimeContext.() -> Boolean) {
    triggers.add(actionId)
    stateChecks.add(checkState)
  }

  /** Completes the task once [checkState] holds, whatever the user does. */
  open fun trigger(checkState: () -> Boolean) {
    stateChecks.add { checkState() }
  }

  open fun <T : Any> trigger(actionId: String, calculateState: TaskRuntimeContext.() -> T, checkState: TaskRuntimeContext.(T, T) -> Boolean) {
    triggers.add(actionId)
  }

  /** Completes the task when the action starts (before it has done its work). */
  open fun triggerStart(actionId: String, checkState: TaskRuntimeContext.() -> Boolean = { true }) {
    triggers.add(actionId)
    stateChecks.add(checkState)
  }

  open fun triggers(vararg actionIds: String) {
    triggers.addAll(actionIds)
  }

  open fun stateCheck(checkState: TaskRuntimeContext.() -> Boolean): CompletableFuture<Boolean> {
    stateChecks.add(checkState)
    return CompletableFuture()
  }

  open fun restoreState(restoreId: TaskId? = null, delayMillis: Int = 0, checkByTimer: Int? = null,
                        restoreRequired: TaskRuntimeContext.() -> Boolean) {
    restoreChecks.add(restoreRequired)
  }

  open fun restoreByUi(restoreId: TaskId? = null, delayMillis: Int = 0) {}

  open fun restoreByTimer(delayMillis: Int = 2000, restoreId: TaskId? = null) {}

  open fun proposeRestore(restoreCheck: TaskRuntimeContext.() -> RestoreNotification?) {}

  open fun showWarning(text: String, restoreTaskWhenResolved: Boolean = false,
                       problem: training.statistic.LearningInternalProblems? = null,
                       warningRequired: TaskRuntimeContext.() -> Boolean) {
    texts.add(text)
  }

  open fun test(waitEditorToBeReady: Boolean = true, action: TaskTestContext.() -> Unit) {
    tests.add(action)
  }

  open fun test(action: TaskTestContext.() -> Unit) {
    test(true, action)
  }

  open fun triggerAndBorderHighlight(parameters: HighlightingOptions.() -> Unit = {}): HighlightTriggerParametersContext =
    HighlightTriggerParametersContext(HighlightingOptions().apply(parameters))

  open fun triggerAndFullHighlight(parameters: HighlightingOptions.() -> Unit = {}): HighlightTriggerParametersContext =
    HighlightTriggerParametersContext(HighlightingOptions().apply { highlightInside = true }.apply(parameters))

  open fun triggerUI(parameters: HighlightingOptions.() -> Unit = {}): HighlightTriggerParametersContext =
    HighlightTriggerParametersContext(HighlightingOptions().apply { highlightBorder = false; highlightInside = false }.apply(parameters))

  open fun addFutureStep(p: DoneStepContext.() -> Unit) {}

  open fun addStep(step: CompletableFuture<Boolean>) {}

  open fun caret(line: Int, column: Int) {}

  open fun caret(text: String, select: Boolean = false) {}

  open fun caret(offset: Int) {}

  open fun caret(position: LessonSamplePosition) {}

  open fun type(text: String) {}

  open fun setSample(sample: LessonSample) {}

  open fun gotItStep(position: Balloon.Position, width: Int, contentText: String, buttonText: String? = null, cornerToPointerDistance: Int = -1,
                     duplicateMessage: Boolean = true) {
    texts.add(contentText)
  }
}

/** Completes a future step of a task. */
class DoneStepContext(val future: CompletableFuture<Boolean>, rt: TaskRuntimeContext) : TaskRuntimeContext(rt.project, rt.editor) {
  fun completeStep() {
    future.complete(true)
  }
}

/** A lesson's content: its sample and its tasks, kept in the order given. */
open class LessonContext : LearningDslBase {
  val tasks: MutableList<TaskContext> = mutableListOf()
  val runtimeTasks: MutableList<TaskRuntimeContext.() -> Unit> = mutableListOf()
  var preparedSample: LessonSample? = null

  open fun task(taskContent: TaskContext.() -> Unit) {
    tasks.add(TaskContext(TaskContext.TaskId(tasks.size)).apply(taskContent))
  }

  open fun task(action: String, taskContent: TaskContext.(action: String) -> Unit) {
    task { taskContent(action) }
  }

  open fun actionTask(action: String, getText: TaskContext.(action: String) -> String) {
    task {
      text(getText(action))
      trigger(action)
    }
  }

  open fun prepareRuntimeTask(modalityState: ModalityState?, preparation: TaskRuntimeContext.() -> Unit) {
    runtimeTasks.add(preparation)
  }

  open fun prepareRuntimeTask(preparation: TaskRuntimeContext.() -> Unit) {
    runtimeTasks.add(preparation)
  }

  open fun prepareSample(sample: LessonSample, checkSdkConfiguration: Boolean = true) {
    preparedSample = sample
  }

  open fun caret(offset: Int) {}

  open fun caret(line: Int, column: Int) {}

  open fun caret(text: String, select: Boolean = false) {}

  open fun caret(position: LessonSamplePosition) {}

  open fun select(startLine: Int, startColumn: Int, endLine: Int, endColumn: Int) {}

  open fun waitBeforeContinue(delayMillis: Int) {}

  /** A task that only shows the text. */
  open fun text(text: String) {
    task { text(text) }
  }

  open fun sdkConfigurationTasks() {}

  open fun showWarningIfInplaceRefactoringsDisabled() {}
}

/** Adds a task that only links on to the next one. */
fun TaskContext.proceedLink(additionalAbove: Int = 0) {
  texts.add("proceed")
}

/** Restores the task when the state, once true, becomes false. */
fun TaskContext.restoreAfterStateBecomeFalse(restoreId: TaskContext.TaskId? = null, restoreRequired: TaskRuntimeContext.() -> Boolean) {
  restoreChecks.add(restoreRequired)
}

/** Highlights the toolbar button of the action. */
fun LessonContext.highlightButtonById(actionId: String, highlightInside: Boolean = true, usePulsation: Boolean = true,
                                      clearHighlights: Boolean = true, clearPreviousHighlights: Boolean = true,
                                      highlightOptions: HighlightingOptions? = null): CompletableFuture<Boolean> =
  CompletableFuture()

/** The balloon of a finished lesson step, shown by the framework; the stand-in keeps the task. */
fun LessonContext.gotItStep(position: Balloon.Position, width: Int, contentText: String, buttonText: String? = null,
                            cornerToPointerDistance: Int = -1, duplicateMessage: Boolean = true) {
  task { texts.add(contentText) }
}

/** Proposes a restore when the typed text is not a prefix of what the task asks to type. */
fun TaskContext.proposeRestoreForInvalidText(needToType: String) {
  proposeRestore {
    val typed = editor.document.text
    if (typed.isEmpty() || needToType.startsWith(typed) || typed.contains(needToType)) null
    else RestoreNotification("The typed text differs from $needToType") {}
  }
}

/** Shows the task's text in a balloon at the highlighted component (the one [chooser] picks); the stand-in keeps the text. */
fun TaskContext.showBalloonOnHighlightingComponent(text: String, position: Balloon.Position = Balloon.Position.below,
                                                   cornerToPointerDistance: Int = -1,
                                                   chooser: (List<javax.swing.JComponent>) -> javax.swing.JComponent? = { it.firstOrNull() }) {
  texts.add(text)
}

/** Completes the task once the tool window is shown (or hidden, as [needShowing] asks). */
fun TaskContext.checkToolWindowState(toolWindowId: String, needShowing: Boolean) {
  stateCheck {
    val toolWindow = com.intellij.openapi.wm.ToolWindowManager.getInstance(project).getToolWindow(toolWindowId)
    (toolWindow?.isVisible == true) == needShowing
  }
}

/** Highlights the run toolbar of the main window. */
fun LessonContext.highlightRunToolbar(highlightInside: Boolean = true, usePulsation: Boolean = true) {
  task { triggerAndBorderHighlight { this.highlightInside = highlightInside; this.usePulsation = usePulsation } }
}

/** Highlights the toolbar of the debug tool window. */
fun LessonContext.highlightDebugActionsToolbar(highlightInside: Boolean = true, usePulsation: Boolean = true) {
  task { triggerAndBorderHighlight { this.highlightInside = highlightInside; this.usePulsation = usePulsation } }
}

/** Warns when the debugger's tool window layout hides what a lesson points at; no layout is kept here. */
fun LessonContext.showInvalidDebugLayoutWarning() {}

/** The tasks that check the language's SDK before a lesson goes on. */
fun LessonContext.sdkConfigurationTasks() {}

/** The dialog at the end of an onboarding lesson and the feedback form after it; nothing is shown here. */
fun training.learn.course.KLesson.showEndOfLessonDialogAndFeedbackForm(lessonEndInfo: training.util.LessonEndInfo,
                                                                       project: com.intellij.openapi.project.Project) {}
