/*
 * Scripts a lesson that walks the user through Extract Constant, Extract Variable, Extract
 * Function and then Inline on the prepared sample, as an ordered chain of training tasks. Each
 * refactoring follows the same pattern: a runtime task snapshots the document text, an action task
 * opens the refactoring and stores its id in extractTaskId, and later tasks highlight popup or
 * dialog controls and finish when the text changes or the dialog closes. Those later tasks jump
 * back to the stored task if their UI disappears early. Each test block drives the same steps in
 * automated runs.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.ui.NonFocusableCheckBox
import javax.swing.JButton
import training.dsl.LearningBalloonConfig
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.LessonUtil
import training.dsl.TaskContext
import training.dsl.TaskRuntimeContext
import training.util.isToStringContains

class CLionExtractLesson(sample: LessonSample) : CLionLesson("Refactorings.Extract", CLionLessonsBundle.message("clion.extract.and.inline.lesson.name")) {
  override val lessonContent: LessonContext.() -> Unit = {
    prepareSample(sample)

    var beforeExtract = ""

    val extractVariableExpression = "pi * circle.radius * circle.radius"
    val replaceOccurrences = CLionLessonsBundle.message("clion.extract.constant.replace.occurrences.item")

    lateinit var extractTaskId: TaskContext.TaskId
    prepareRuntimeTask {
      // Taken at runtime rather than while the script is built, so it holds the editor text as it
      // is when the lesson reaches this point.
      beforeExtract = editor.document.text
    }
    actionTask("CIDR.Lang.IntroduceConstant") { actionId ->
      extractTaskId = taskId
      LessonUtil.restoreIfModifiedOrMoved(this)
      text(CLionLessonsBundle.message("clion.extract.constant.intro"))
      // The last expression of the lambda is the instruction text that actionTask shows.
      CLionLessonsBundle.message("clion.extract.constant", action(actionId))
    }
    task {
      // Waits for the popup list item whose string contains "ALL" and highlights it; the next task
      // relies on this highlighted UI.
      triggerAndBorderHighlight().listItem { item -> isToStringContains(item, "ALL") }
    }
    task {
      text(CLionLessonsBundle.message("clion.extract.constant.replace.occurrences", strong(replaceOccurrences)))
      // If the highlighted popup closes before the text changes, the lesson returns to the
      // Introduce Constant task.
      restoreByUi(extractTaskId)
      // Any change to the document counts as the constant having been introduced.
      stateCheck {
        editor.document.text != beforeExtract
      }
      test {
        ideFrame {
          // The pause gives the popup time to appear before the automated click.
          Thread.sleep(500)
          jListContains(this, "ALL").item("ALL").click()
        }
      }
    }
    val newConstantName = "pi"
    task("NextTemplateVariable") { templateName ->
      triggers(templateName)
      text(CLionLessonsBundle.message("clion.extract.new.constant.name", code(newConstantName), LessonUtil.rawEnter()))
      test(waitEditorToBeReady = false) {
        type(newConstantName)
        actions(templateName)
      }
    }

    prepareRuntimeTask {
      beforeExtract = editor.document.text
    }
    actionTask("CIDR.Lang.IntroduceVariable") { actionId ->
      extractTaskId = taskId
      // Places the caret at a fixed sample position before the action is started, so the
      // expression list can offer extractVariableExpression.
      caret(17, 9)
      LessonUtil.restoreIfModifiedOrMoved(this)
      text(CLionLessonsBundle.message("clion.extract.variable.intro"))
      CLionLessonsBundle.message("clion.extract.variable", action(actionId))
    }
    task {
      triggerAndBorderHighlight().listItem { item -> isToStringContains(item, extractVariableExpression) }
    }
    task {
      text(CLionLessonsBundle.message("clion.extract.variable.expression", code(extractVariableExpression)))
      // After the expression is picked, highlights the checkbox whose label contains the localized
      // "declare const" text.
      triggerAndBorderHighlight().component { ui: NonFocusableCheckBox ->
        isToStringContains(ui, CLionLessonsBundle.message("clion.extract.variable.declare.const"))
      }
      test {
        ideFrame {
          Thread.sleep(500)
          jListContains(this, extractVariableExpression).item(extractVariableExpression).click()
        }
      }
    }
    task {
      text(CLionLessonsBundle.message("clion.extract.variable.expression.option"))
      restoreByUi(extractTaskId)
      // Finished once the variable extraction has changed the document.
      stateCheck {
        editor.document.text != beforeExtract
      }
    }
    val newVariableName = "area"
    task("NextTemplateVariable") { templateName ->
      triggers(templateName)
      restoreByUi(extractTaskId)
      text(CLionLessonsBundle.message("clion.extract.new.variable.name", code(newVariableName), LessonUtil.rawEnter()))
      test {
        type(newVariableName)
        actions(templateName)
      }
    }

    prepareRuntimeTask {
      beforeExtract = editor.document.text
    }
    task {
      caret(18, 9)
      text(CLionLessonsBundle.message("clion.extract.function.intro"))
    }
    task("EditorSelectWord") { actionId ->
      text(CLionLessonsBundle.message("clion.extract.extend.selection", code("2 * pi * circle.radius"), action(actionId)))
      // Completes only when the trimmed selection equals the target expression; the test presses
      // the action three times to grow the selection that far.
      thisTrigger(actionId) { checkSelection(this, "2 * pi * circle.radius") }
      test {
        repeat(3) { actions(actionId) }
      }
    }
    actionTask("ExtractMethod") { actionId ->
      extractTaskId = taskId
      CLionLessonsBundle.message("clion.extract.function", action(actionId))
    }
    task {
      text(CLionLessonsBundle.message("clion.extract.function.dialog"))
      // Fires when an editor component whose text contains "foo" appears, which is the name field
      // of the extraction dialog.
      triggerAndBorderHighlight().component { ui: EditorComponentImpl ->
        "foo" in ui.text
      }
    }
    val newFunctionName = "getCircumference"
    task {
      text(CLionLessonsBundle.message("clion.extract.function.new.function.name", code(newFunctionName)))
      // previous.ui is that name field; the text must equal newFunctionName exactly.
      stateCheck {
        (previous.ui as? EditorComponentImpl)?.text == newFunctionName
      }
      test {
        // Moves focus into the name field, selects its contents and replaces them with the new
        // name.
        invokeActionViaShortcut("SHIFT TAB")
        invokeActionViaShortcut("CTRL A")
        type(newFunctionName)
      }
    }
    val extractButtonText = CLionLessonsBundle.message("clion.extract.function.button.name")
    task {
      // Button text may be null, so the check is null-safe and treats null as no match.
      triggerAndBorderHighlight().component { ui: JButton ->
        ui.text?.contains(extractButtonText) == true
      }
    }
    task {
      text(CLionLessonsBundle.message("clion.extract.function.click.extract"), LearningBalloonConfig(Balloon.Position.above, 300, true))
      // Done once the dialog is no longer shown
      stateCheck { previous.ui?.isShowing != true }
      // Does not wait for the editor, since the dialog is still shown when the test starts.
      test(waitEditorToBeReady = false) {
        ideFrame {
          button(this, extractButtonText).click()
        }
      }
    }
    actionTask("Inline") { actionId ->
      text(CLionLessonsBundle.message("clion.extract.inline.intro"))
      CLionLessonsBundle.message("clion.extract.inline", code(newFunctionName), action(actionId))
    }
    val inlineButtonText = CLionLessonsBundle.message("clion.extract.function.inline.button.name")
    task {
      triggerAndBorderHighlight().component { ui: JButton ->
        ui.text?.contains(inlineButtonText) == true
      }
    }
    task {
      text(CLionLessonsBundle.message("clion.extract.function.click.inline"))
      // Same completion rule as the extract dialog: done once the highlighted button is no longer
      // showing.
      stateCheck { previous.ui?.isShowing != true }
      test(waitEditorToBeReady = false) {
        ideFrame {
          button(this, inlineButtonText).click()
        }
      }
    }
    task {
      text(CLionLessonsBundle.message("clion.extract.inline.done", code(newFunctionName)))
      text(CLionLessonsBundle.message("clion.extract.function.conclusion"))
    }
  }

  /**
   * Built anew on each access; each localized link title maps to its help page.
   */
  override val helpLinks: Map<String, String>
    get() = mapOf(
      Pair(CLionLessonsBundle.message("clion.extract.constant.help.link"),
           LessonUtil.getHelpLink("extract-constant.html")),
      Pair(CLionLessonsBundle.message("clion.extract.variable.help.link"),
           LessonUtil.getHelpLink("extract-variable.html")),
      Pair(CLionLessonsBundle.message("clion.inline.help.link"),
           LessonUtil.getHelpLink("inline.html"))
    )

  /**
   * Compares the currently selected text with the target after trimming both, so surrounding
   * whitespace in the selection is ignored; an empty selection yields an empty string and fails
   * for any non-blank target.
   */
  private fun checkSelection(context: TaskRuntimeContext, needSelection: String): Boolean {
    val selectionModel = context.editor.selectionModel
    val selection = context.editor.document.charsSequence.subSequence(selectionModel.selectionStart, selectionModel.selectionEnd)
    return selection.toString().trim() == needSelection.trim()
  }

  /**
   * Forwards to trigger, so the step completes when the action runs and checkState returns true.
   */
  private fun TaskContext.thisTrigger(actionId: String, checkState: TaskRuntimeContext.() -> Boolean) {
    trigger(actionId, checkState)
  }
}
