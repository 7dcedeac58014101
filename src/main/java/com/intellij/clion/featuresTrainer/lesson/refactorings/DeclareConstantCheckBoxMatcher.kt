/*
 * Matches a UI component by testing whether its string form contains the localized declare-const
 * checkbox label, for use as a component predicate in a lesson task.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.ui.NonFocusableCheckBox
import java.awt.Component
import training.dsl.TaskRuntimeContext
import training.util.isToStringContains

class DeclareConstantCheckBoxMatcher : (TaskRuntimeContext, Component) -> Boolean {
  override fun invoke(taskContext: TaskRuntimeContext, component: Component): Boolean {
    // The component must be a NonFocusableCheckBox, or the cast throws.
    return (component as NonFocusableCheckBox).isToStringContains(
      CLionLessonsBundle.message("clion.extract.variable.declare.const"))
  }
}
