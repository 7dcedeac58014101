/*
 * Moves the caret to position (18, 9) in the sample, then shows the introductory text for
 * extracting a function.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import training.dsl.TaskContext

object ExtractFunctionIntroTask : (TaskContext) -> Unit {
    override fun invoke(task: TaskContext) {
      task.caret(18, 9)
      task.text(CLionLessonsBundle.message("clion.extract.function.intro"))
    }
  }
