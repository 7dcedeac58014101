/*
 * Builds the extract-constant step of the extract lesson. It stores the running task's ID in the
 * caller's shared ref and shows a prompt naming the action. The step completes when
 * IntroduceVariable starts and restores the sample if it was modified or moved.
 */
package com.jetbrains.cidr.radler.featuresTrainer

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import kotlin.jvm.internal.Ref
import training.dsl.LessonSample
import training.dsl.LessonUtil
import training.dsl.TaskContext

internal class RadExtractLessonExtractTask(
  private val extractTaskId: Ref.ObjectRef<TaskContext.TaskId?>,
  private val sample: LessonSample,
) : Function2<TaskContext, String, Unit> {

  override fun invoke(taskContext: TaskContext, actionId: String) {
    // The ref is written while the task is being built, so the caller can read this task's ID
    // afterwards.
    extractTaskId.element = taskContext.taskId
    taskContext.text(CLionLessonsBundle.message("clion.extract.constant", taskContext.action(actionId)))
    taskContext.triggerStart("IntroduceVariable")
    LessonUtil.restoreIfModifiedOrMoved(taskContext, sample)
    taskContext.test { RadExtractLessonTestCheck(actionId).invoke(this) }
  }
}
