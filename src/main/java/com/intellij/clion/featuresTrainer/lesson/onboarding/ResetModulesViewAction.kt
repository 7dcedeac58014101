/*
 * Stateless callback that resets the learning modules view when invoked.
 */
package com.intellij.clion.featuresTrainer.lesson.onboarding

import training.ui.LearningUiManager

internal object ResetModulesViewAction : () -> Unit {
  override fun invoke() {
    LearningUiManager.resetModulesView()
  }
}
