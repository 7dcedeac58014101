/*
 * Prepare step that converts the lesson sample's start offset into a logical position in the
 * current editor. It stores that position in the shared Ref, where any holder of the Ref can read
 * it after this runs.
 */
package com.intellij.clion.featuresTrainer.lesson.onboarding

import com.intellij.openapi.editor.LogicalPosition
import training.dsl.TaskRuntimeContext
import kotlin.jvm.internal.Ref

internal class DebugTasks1(private val logicalPosition: Ref.ObjectRef<LogicalPosition>, private val lesson: CLionOnboardingTourLesson) : (TaskRuntimeContext) -> Unit {
  override operator fun invoke(prepareRuntimeTask: TaskRuntimeContext) {
    logicalPosition.element = prepareRuntimeTask.editor.offsetToLogicalPosition(lesson.sample.startOffset)
  }
}
