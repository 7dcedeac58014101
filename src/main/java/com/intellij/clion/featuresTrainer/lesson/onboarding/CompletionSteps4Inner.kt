/*
 * State check that compares the editor with the lesson's sample, passing the number 2 and the text
 * the learner is expected to have inserted, /double(values.size()).
 */
package com.intellij.clion.featuresTrainer.lesson.onboarding

import training.dsl.LessonUtil
import training.dsl.TaskRuntimeContext

internal class CompletionSteps4Inner(val lesson: CLionOnboardingTourLesson) : (TaskRuntimeContext) -> Boolean {
  override fun invoke(stateCheck: TaskRuntimeContext): Boolean {
    return LessonUtil.checkEditorModification(stateCheck, lesson.sample, 2, "/double(values.size())")
  }
}
