/*
 * Builds the completion step in three parts: messages asking the learner to type a dot and invoke
 * code completion, a highlighted trigger on the matching list item, and a restore offer tied to
 * the expected text.
 */
package com.intellij.clion.featuresTrainer.lesson.onboarding

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import training.dsl.TaskContext
import training.dsl.proposeRestoreForInvalidText

internal object CompletionSteps3 : (TaskContext) -> Unit {
  override fun invoke(task: TaskContext) {
    task.text(CLionLessonsBundle.message("clion.onboarding.invoke.completion", task.code(".")))

    task.text(CLionLessonsBundle.message("clion.onboarding.start.typing", task.code("size"), task.action("CodeCompletion")))
    // The list item is chosen by CompletionSteps3Inner, which accepts entries whose text contains
    // size.
    task.triggerAndBorderHighlight().listItem(CompletionSteps3Inner)

    task.proposeRestoreForInvalidText(".size()")
  }
}
