/*
 * A features-trainer lesson that walks the user through opening the assembly view for a small C
 * sample, adding an optimization flag to the compile arguments, refreshing the output and then
 * changing translation options. The lesson content is a fixed sequence of tasks, each finishing
 * before the next starts. Local variables shared by the tasks keep the assembly text from three
 * moments (initial, latest read and after refresh), so that later triggers can tell when the
 * output has changed. Three of the tasks jump back to the context-menu step whenever the editor is
 * no longer a diff editor.
 */
package com.intellij.clion.featuresTrainer.lesson.debugger

import com.intellij.cidr.translateCode.CidrTranslateCodeBundle
import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.actionSystem.impl.ActionMenuItem
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.ui.components.fields.ExpandableTextField
import com.intellij.ui.icons.toStrokeIcon
import com.intellij.util.ui.JBUI
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.LessonUtil
import training.dsl.LessonUtil.restoreIfModified
import training.dsl.TaskContext
import training.dsl.defaultRestoreDelay
import training.dsl.gotItStep
import training.dsl.parseLessonSample
import training.ui.LearningUiUtil

class CLionAssemblyViewLesson : CLionLesson("CodeAssistance.Assembly",
                                            CLionLessonsBundle.message("clion.assembly.lesson.name")) {
  /**
   * The caret sits on the call to add, so the right-click in the first task happens inside a
   * function that produces assembly.
   */
  private val sample: LessonSample = parseLessonSample("""
                        int add(int a, int b) { return a + b; }
                        
                        int example() {
                            int c = <caret>add(1, 2);
                            return c;
                        }

""".trimIndent())

  /**
   * Built lazily, on first use when the compile-arguments message is rendered, using the run
   * widget's icon colour for the stroke.
   */
  private val refreshIcon by lazy {
    AllIcons.Actions.Refresh.toStrokeIcon(JBUI.CurrentTheme.RunWidget.ICON_COLOR)
  }

  override val lessonContent: LessonContext.() -> Unit = {
    prepareSample(sample)

    val showAssemblyActionText = CidrTranslateCodeBundle.message("action.CidrShowAssembly.text")
    lateinit var invokeMenuTaskId: TaskContext.TaskId
    var initialAssemblyText = ""
    var currAssemblyText = ""
    var refreshedAssemblyText = ""

    task {
      // Saved so that later tasks can return here through restoreState when the assembly view is
      // closed.
      invokeMenuTaskId = taskId
      text(CLionLessonsBundle.message("clion.assembly.invoke.context.menu", strong(showAssemblyActionText)))
      triggerAndBorderHighlight().component { ui: EditorComponentImpl -> ui.editor == editor }
      restoreIfModified()
      test { ideFrame { robot().rightClick(editor.component) } }
    }

    task("CidrShowAssembly") {
      triggerAndFullHighlight().component { ui: ActionMenuItem -> ui.text.contains(showAssemblyActionText) }
      // The task's own argument is the action id, so this step completes when the Show Assembly
      // action is actually invoked, not just when the menu item is highlighted.
      trigger(it)
      restoreByUi()
      test {
        ideFrame {
          jMenuItem<ActionMenuItem> { ui -> ui.text.contains(showAssemblyActionText) }.click()
        }
      }
    }

    waitBeforeContinue(200)

    task {
      text(CLionLessonsBundle.message("clion.assembly.invoke", strong(showAssemblyActionText)))
      triggerAndFullHighlight().component { ui: EditorComponentImpl ->
        initialAssemblyText = ui.editor.document.text
        ui.accessibleContext.accessibleName == "Editor"
      }
      stateCheck {
        // The assembly view counts as open only when the current editor has become a diff editor.
        editor.editorKind == EditorKind.DIFF
      }
    }

    task {
      gotItStep(Balloon.Position.atLeft, 0,
                CLionLessonsBundle.message("clion.assembly.preview"), duplicateMessage = false)
    }

    task {
      text(CLionLessonsBundle.message("clion.assembly.compile.arguments", code("-O3"), icon(refreshIcon)))
      triggerAndBorderHighlight().component { ui: ExpandableTextField -> ui.isShowing }
      // If the user closes the assembly view, the lesson returns to the context-menu task after
      // the default delay, so the view can be reopened.
      restoreState(invokeMenuTaskId, defaultRestoreDelay) {
        editor.editorKind != EditorKind.DIFF
      }
    }

    task {
      // Finishes once the arguments field contains "-O3" anywhere. For example, "-g -O3" passes,
      // while an unchanged field does not.
      triggerUI().component { ui: ExpandableTextField ->
        ui.isVisible && ui.text.contains("-O3")
      }
      restoreState(invokeMenuTaskId, defaultRestoreDelay) {
        editor.editorKind != EditorKind.DIFF
      }
    }

    task {
      triggerAndFullHighlight { usePulsation = true }.component { ui: ActionButton ->
        ui.accessibleContext.accessibleName == "Refresh Assembly"
      }
      // Same fallback as the earlier steps: leaving the diff editor sends the user back to reopen
      // the view.
      restoreState(invokeMenuTaskId, defaultRestoreDelay) {
        editor.editorKind != EditorKind.DIFF
      }
    }

    task {
      // Re-reads the assembly text on the UI thread and completes once it differs from the initial one
      trigger {
        ApplicationManager.getApplication().invokeLater {
          findEditorComponent(this)?.let { currAssemblyText = it.editor.document.text }
        }
        // The queued read finishes after this comparison, so the result is seen on a later
        // poll of the trigger; until a read lands, currAssemblyText stays empty and is not
        // compared.
        (currAssemblyText.isNotEmpty() && initialAssemblyText != currAssemblyText).also {
          // Stores the refreshed output so that the options step is compared against it rather
          // than against the initial text.
          if (it) refreshedAssemblyText = currAssemblyText
        }
      }
    }

    waitBeforeContinue(200)

    task("TranslationOptionsGroup") {
      text(CLionLessonsBundle.message("clion.assembly.options"))
      triggerAndFullHighlight { usePulsation = true }.component { ui: ActionButton ->
        ui.accessibleContext.accessibleName == "Options"
      }
    }

    task {
      // Same polling as the refresh check, but compared with the refreshed output, so changes
      // made through the options group are required to differ from it.
      trigger {
        ApplicationManager.getApplication().invokeLater {
          findEditorComponent(this)?.let { currAssemblyText = it.editor.document.text }
        }
        currAssemblyText.isNotEmpty() && refreshedAssemblyText != currAssemblyText
      }
    }

    task {
      text(CLionLessonsBundle.message("clion.assembly.note"))
    }
  }

  /**
   * Looks the editor up by accessible name rather than through the task's editor, since the read
   * runs outside the task's check; returns null when no such editor is showing.
   */
  private fun findEditorComponent(context: TaskContext): EditorComponentImpl? {
    return LearningUiUtil.findComponentOrNull(context.project, EditorComponentImpl::class.java) { ui ->
      ui.accessibleContext.accessibleName == "Editor"
    }
  }

  /**
   * Gives the lesson a single help entry pointing to the assembly view page.
   */
  override val helpLinks: Map<String, String>
    get() = mapOf(Pair(CLionLessonsBundle.message("clion.assembly.help.link"),
                       LessonUtil.getHelpLink("assembly-view-for-files.html")))
}
