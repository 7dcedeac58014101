package com.jetbrains.cidr.radler.featuresTrainer

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.editing.CLionContextActionLesson

/**
 * The context-actions lesson on the same sample, with the quick fix and intention as this language engine names them.
 */
class RadContextActionLesson : CLionContextActionLesson() {
  override val warningQuickFix: String = CLionLessonsBundle.message("clion.rad.qfix.name.remove.parameter")
  override val intentionText: String = CLionLessonsBundle.message("clion.rad.intn.name.replace.if")
}
