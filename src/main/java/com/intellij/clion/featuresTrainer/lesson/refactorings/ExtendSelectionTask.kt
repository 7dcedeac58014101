/*
 * Teaches extend selection: the task completes when the action fires and the trimmed selection
 * equals 2 * pi * circle.radius.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import training.dsl.TaskContext

class ExtendSelectionTask(private val lesson: CLionExtractLesson) : (TaskContext, String) -> Unit {
    override fun invoke(task: TaskContext, actionId: String) {
      task.text(CLionLessonsBundle.message("clion.extract.extend.selection", task.code("2 * pi * circle.radius"), task.action(actionId)))
      with(lesson) {
        task.thisTrigger(actionId) {
          checkSelection(this, "2 * pi * circle.radius")
        }
      }
      task.test {
        // The automated test fires the action three times before the check runs.
        repeat(3) {
          actions(actionId)
        }
      }
    }
  }
