/*
 * Builds the CLion extract lesson as a chain of tasks: introduce a variable, rename it, then
 * extend the selection and extract a function. Two Ref.ObjectRef holders carry state between the
 * task objects. extractTaskId holds a task id that later tasks restore to, and beforeExtract holds
 * a document snapshot that a state check compares against. The order of the calls below matters,
 * because each holder must be filled before any task reads it.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import kotlin.jvm.internal.Ref
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.LessonUtil
import training.dsl.TaskContext
import training.dsl.TaskRuntimeContext

class CLionExtractLesson(sample: LessonSample) : CLionLesson("Refactorings.Extract", CLionLessonsBundle.message("clion.extract.and.inline.lesson.name")) {
  override val lessonContent: LessonContext.() -> Unit = {
    prepareSample(sample)

    val extractTaskId = Ref.ObjectRef<TaskContext.TaskId>()
    val beforeExtract = Ref.ObjectRef<String>()
    val newVariableName = "circumference"
    val newFunctionName = "calculateCircumference"

    prepareRuntimeTask(RememberTextBeforeExtract(beforeExtract))
    task("IntroduceVariable") {
      // ExtractVariableTask and RenameExtractedVariableTask read this holder and throw
      // UninitializedPropertyAccessException if it is still null.
      extractTaskId.element = taskId
      trigger(it)
    }
    task(ExtractVariableTask(extractTaskId, beforeExtract))
    task("NextTemplateVariable", RenameExtractedVariableTask(extractTaskId, newVariableName))

    prepareRuntimeTask(RememberTextBeforeExtractLater(beforeExtract))
    task(ExtractFunctionIntroTask)
    task("EditorSelectWord", ExtendSelectionTask(this@CLionExtractLesson))
    actionTask("ExtractMethod", ExtractFunctionNameTask(extractTaskId))
    task(ExtractFunctionDialog)
    task {
      // Passes once the previous task's UI is an editor whose text equals calculateCircumference.
      stateCheck(NewFunctionNameStateCheck(newFunctionName))
    }
  }

  override val helpLinks: Map<String, String>
    get() = mapOf(
      CLionLessonsBundle.message("clion.extract.constant.help.link") to LessonUtil.getHelpLink("extract-constant.html"),
      CLionLessonsBundle.message("clion.extract.variable.help.link") to LessonUtil.getHelpLink("extract-variable.html"),
      CLionLessonsBundle.message("clion.inline.help.link") to LessonUtil.getHelpLink("inline.html"),
    )

  // Compares the editor's selected text with the expected one, ignoring surrounding whitespace
  fun checkSelection(context: TaskRuntimeContext, needSelection: String): Boolean {
    val selectionModel = context.editor.selectionModel
    val selection = context.editor.document.charsSequence.subSequence(selectionModel.selectionStart, selectionModel.selectionEnd)
    // Example: a selection of "  2 * pi * circle.radius " matches "2 * pi * circle.radius"; an
    // empty selection matches only a blank expected string.
    return selection.toString().trim() == needSelection.trim()
  }

  /**
   * Called from task objects through with(lesson), as ExtendSelectionTask does; it forwards
   * unchanged to trigger.
   */
  fun TaskContext.thisTrigger(actionId: String, checkState: TaskRuntimeContext.() -> Boolean) {
    trigger(actionId, checkState)
  }
}
