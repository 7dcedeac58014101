/*
 * A second lesson task body that is also empty: invoking it adds nothing to the task.
 */
package com.intellij.clion.featuresTrainer.lesson.onboarding

import training.dsl.TaskContext

internal object CheckUiSettings2 : (TaskContext) -> Unit {
  override fun invoke(task: TaskContext) {
    // Intentionally empty task
  }
}
