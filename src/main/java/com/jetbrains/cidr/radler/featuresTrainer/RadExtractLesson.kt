/*
 * Runs the extract lesson in three steps: introduce a constant for the literal, pick the
 * occurrence option and type the name "PI", then extract a function.
 */
package com.jetbrains.cidr.radler.featuresTrainer

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import kotlin.jvm.internal.Ref
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.LessonUtil
import training.dsl.TaskContext

/**
 * Extracts the repeated number of the sample into a constant (replacing both occurrences), names it, then extracts
 * the circumference expression into a function.
 */
class RadExtractLesson(private val sample: LessonSample) : CLionLesson("Refactorings.Extract", CLionLessonsBundle.message("clion.extract.and.inline.lesson.name")) {
  /**
   * The caret is placed on the literal before the introduce-variable task. The empty Ref is passed
   * to RadExtractLessonExtractTask and is not read here.
   */
  override val lessonContent: LessonContext.() -> Unit = {
    prepareSample(sample)

    val extractTaskId = Ref.ObjectRef<TaskContext.TaskId?>()
    caret("3.1415926")
    task("IntroduceVariable", RadExtractLessonExtractTask(extractTaskId, sample))
    task {
      text(CLionLessonsBundle.message("clion.extract.constant.replace.occurrences", code("2")))
      // The step is triggered by a list item matched by RadExtractLessonListItemFilter, and that
      // item is border-highlighted.
      triggerAndBorderHighlight().listItem(RadExtractLessonListItemFilter)
    }
    task("NextTemplateVariable", RadExtractLessonNameInput("PI"))

    caret("2 * ")
    actionTask("ExtractMethod") { CLionLessonsBundle.message("clion.extract.function", action(it)) }
  }

  /**
   * Each link label is paired with a help page path.
   */
  override val helpLinks: Map<String, String>
    get() = mapOf(
      CLionLessonsBundle.message("clion.extract.constant.help.link") to LessonUtil.getHelpLink("extract-constant.html"),
      CLionLessonsBundle.message("clion.inline.help.link") to LessonUtil.getHelpLink("inline.html"),
    )
}
