/*
 * Builds the lesson script, which runs when the lesson engine calls it with a LessonContext and
 * queues tasks in a fixed order: extract a constant, extract a variable, then extract a function
 * and inline it. Two Ref holders are created once and passed to several task builders, so later
 * tasks can read what earlier ones stored. The sample is prepared a second time before the
 * function part, which resets the editor text between the two parts.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import kotlin.jvm.internal.Ref
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.LessonUtil.restoreIfModifiedOrMoved
import training.dsl.TaskContext

// LessonContext.lessonContent implementation
internal class CLionExtractLessonLessonContent1(private val sample: LessonSample,
                                                private val lesson: CLionExtractLesson) : Function1<LessonContext, Unit> {
  override fun invoke(context: LessonContext) {
    context.prepareSample(sample)

    // Lesson Extract Constant
    val beforeExtract = Ref.ObjectRef<String>()
    // The holder starts empty, and every prepare helper below receives this same instance, so its
    // content is shared across all three parts.
    beforeExtract.element = ""
    val extractVariableExpression = "pi * circle.radius * circle.radius"
    val replaceOccurrences = CLionLessonsBundle.message("clion.extract.constant.replace.occurrences.item")

    val extractTaskId = Ref.ObjectRef<TaskContext.TaskId>()

    context.prepareRuntimeTask { prepareBeforeExtract(beforeExtract) }

    context.actionTask("CIDR.Lang.IntroduceConstant") {
      introduceConstantAction(extractTaskId)
    }

    context.task(introduceConstantCheck())

    context.task(replaceOccurrencesTask(replaceOccurrences, extractTaskId, beforeExtract))

    val newConstantName = "pi"

    context.task("NextTemplateVariable") {
      constantNameTemplate(newConstantName)
    }

    context.prepareRuntimeTask { prepareBeforeVariable(beforeExtract) }

    context.actionTask("CIDR.Lang.IntroduceVariable") {
      extractTaskId.element = taskId
      caret(18, 35)
      restoreIfModifiedOrMoved()
      text(CLionLessonsBundle.message("clion.extract.variable.intro"))
      // The lambda's last expression is the task text, with action(it) naming the
      // IntroduceVariable action.
      CLionLessonsBundle.message("clion.extract.variable", action(it))
    }

    context.task(selectExpression(extractVariableExpression))

    context.task(checkExpression(extractVariableExpression))

    context.task(checkVariableIntro(extractTaskId, beforeExtract))

    val newVariableName = "area"

    context.task("NextTemplateVariable") {
      variableNameTemplate(extractTaskId, newVariableName)
    }

    // Lesson Extract Function

    context.prepareSample(sample)

    // Runs after the second prepareSample, so it works on the reset sample text.
    context.prepareRuntimeTask { prepareBeforeFunction(beforeExtract) }

    context.task {
      caret(18, 44)
      text(CLionLessonsBundle.message("clion.extract.function.intro"))
    }

    context.task("EditorSelectWord") {
      restoreIfModifiedOrMoved()
      val selectCode = code("2 * 3.1415926f * circle.radius")
      text(CLionLessonsBundle.message("clion.extract.extend.selection", selectCode, action(it)))
      // The same literal as in code() above is checked, so the displayed text and the checked
      // selection stay in sync.
      lesson.thisTrigger(this, it) {
        lesson.checkSelection(this, "2 * 3.1415926f * circle.radius")
      }
      // In test mode the step is completed by invoking EditorSelectWord itself.
      test { actions(it) }
    }

    context.actionTask("ExtractMethod") {
      extractMethodAction(extractTaskId)
    }

    context.task(functionSelectionCheck())

    val newFunctionName = "getCircumference"
    context.task(checkFunctionName(newFunctionName))

    val extractButtonText = CLionLessonsBundle.message("clion.extract.function.button.name")
    context.task(extractButtonTask(extractButtonText))

    context.task(extractButtonCheck(extractButtonText))

    context.actionTask("Inline") {
      inlineAction(newFunctionName)
    }

    val inlineButtonText = CLionLessonsBundle.message("clion.extract.function.inline.button.name")
    context.task(inlineButtonTask(inlineButtonText))

    context.task(inlineButtonCheck(inlineButtonText))

    context.task(inlineResultCheck(newFunctionName))
  }
}
