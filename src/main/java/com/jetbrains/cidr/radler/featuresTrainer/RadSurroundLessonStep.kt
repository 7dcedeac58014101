/*
 * Builds one lesson task for a surround action. It restores the lesson sample if the user changed
 * or moved it, shows the instruction text, highlights the list item that RadSurroundItemMatcher
 * accepts, and tests the action through SurroundActionCheck.
 */
package com.jetbrains.cidr.radler.featuresTrainer

import training.dsl.LessonUtil
import training.dsl.TaskContext
import training.learn.LessonsBundle

internal class RadSurroundLessonStep(private val lesson: RadSurroundWithLesson) : (TaskContext, String) -> Unit {
  override fun invoke(task: TaskContext, actionId: String) {
    with(LessonUtil) { task.restoreIfModifiedOrMoved(lesson.sample) }
    task.text(LessonsBundle.message("surround.and.unwrap.invoke.surround", task.action(actionId)))
    task.triggerAndBorderHighlight().listItem(RadSurroundItemMatcher(lesson))
    task.test(SurroundActionCheck(actionId))
  }
}
