/*
 * Runs a CLion feature-trainer lesson as an ordered chain of tasks: introduce a constant and
 * rename it, introduce a variable and rename it, extract a function, and then inline that function
 * again. Before each of the three refactorings, a runtime task stores the current editor text in
 * beforeExtract. Each refactoring's action task stores its own task id in extractTaskId. Both
 * values are shared local state, and the later steps of the same refactoring receive them.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.ui.NonFocusableCheckBox
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.TaskContext

internal class CLionExtractLessonContent(private val sample: LessonSample, private val lesson: CLionExtractLesson) : (LessonContext) -> Unit {

  override fun invoke(lessonContext: LessonContext) {
    lessonContext.prepareSample(sample)
    // Editor text remembered before each refactoring step
    var beforeExtract = ""
    val functionBody = """pi * circle.radius * circle.radius"""
    val flagReplaceAllString = CLionLessonsBundle.message("clion.extract.constant.replace.occurrences.item")
    // Each of the three refactoring action tasks reassigns this id. Kotlin throws if it is read
    // before the first assignment.
    lateinit var extractTaskId: TaskContext.TaskId
    // This snapshot is taken again before the variable refactoring and before the function
    // refactoring, so each phase compares against the text it started from.
    lessonContext.prepareRuntimeTask { beforeExtract = editor.document.text }
    lessonContext.actionTask("CIDR.Lang.IntroduceConstant") {
      extractTaskId = taskId
      ExtractLessonActionStep2(it)
    }
    lessonContext.task { ExtractLessonStep3() }
    lessonContext.task { ExtractLessonStep4(flagReplaceAllString, extractTaskId, beforeExtract) }
    val rename = "pi"
    // The constant rename is checked without a task id, whereas the variable rename below also
    // receives extractTaskId.
    lessonContext.task("NextTemplateVariable")     { checkRename(rename, it) }

    lessonContext.prepareRuntimeTask { beforeExtract = editor.document.text }
    lessonContext.actionTask("CIDR.Lang.IntroduceVariable") {
      extractTaskId = taskId
      checkExtractVariable(it)
    }
    lessonContext.task {
      text(CLionLessonsBundle.message("clion.extract.variable.expression", code(functionBody))) }
    lessonContext.task {
      CLionLessonsBundle.message("clion.extract.variable.expression", code(functionBody))
      // The trigger highlights and detects a NonFocusableCheckBox component, and the test below
      // passes the expression text to its verify step.
      triggerAndBorderHighlight().explicitComponentDetection(NonFocusableCheckBox::class.java, null) { ExtractLessonComponentDetection(it)}
      test { ExtractLessonVerifyStep(functionBody) } }
    lessonContext.task { ExtractLessonStep10(extractTaskId, beforeExtract) }
    val rename2 = "area"
    lessonContext.task("NextTemplateVariable")     { checkRename(rename2, it, extractTaskId) }

    lessonContext.prepareRuntimeTask { beforeExtract = editor.document.text }
    lessonContext.task {
      text(CLionLessonsBundle.message("clion.extract.place.in.editor"))
      test {
        ensureFocusOnEditor()
        // Moves the caret one character to the right before the select-word task.
        actions(IdeActions.ACTION_EDITOR_MOVE_CARET_RIGHT)
      }
    }
    lessonContext.task("EditorSelectWord") { ExtractLessonActionStep14(lesson) }
    // The id of the extract-function task replaces the earlier id, so the steps that follow refer
    // to this refactoring.
    lessonContext.actionTask("ExtractMethod") {
      extractTaskId = taskId
      ExtractFunctionAction(it)
    }
    lessonContext.task { ExtractLessonStep16() }
    val newFunctionName = "getCircumference"
    lessonContext.task { ExtractLessonStep17(newFunctionName) }
    val extractButtonText = CLionLessonsBundle.message("clion.extract.function.button.name")
    lessonContext.task { dialogTextBox(extractButtonText) }
    lessonContext.task { ExtractLessonStep19(extractButtonText) }
    lessonContext.actionTask("Inline") { ExtractLessonActionStep20(newFunctionName) }
    val inlineButtonText = CLionLessonsBundle.message("clion.extract.function.inline.button.name")
    lessonContext.task { dialogTextBox(inlineButtonText) }
    lessonContext.task { buttonToClick(inlineButtonText) }
    lessonContext.task { ExtractLessonStep23(newFunctionName) }
  }

}
