/*
 * Defines factories for CLion lessons, supplied through an extension point with a fallback when
 * none is registered. Some factories take a LessonSample to build the lesson from.
 */
package com.intellij.clion.featuresTrainer.course

import com.intellij.openapi.extensions.ExtensionPointName
import training.dsl.LessonSample
import training.learn.course.KLesson

interface CLionExternalLessons {
  fun createRenameLesson(ls: LessonSample): KLesson
  /**
   * Returns null when no lesson is available, so callers must handle that.
   */
  fun createChangeSignatureLesson(): KLesson?
  fun createExtractLesson(ls: LessonSample): KLesson
  fun createContextActionLesson(): KLesson
  fun createSelectLesson(): KLesson
  fun createSurroundAndUnwrapLesson(): KLesson
  fun createStatementCompletionLesson(): KLesson?
  fun createQuickPopupsLesson(ls: LessonSample): KLesson

  companion object {
    /**
     * The order of extensions registered under this id decides which implementation getInstance
     * picks.
     */
    private val EP_NAME: ExtensionPointName<CLionExternalLessons> = ExtensionPointName.create("training.clion.lessons")

    // Uses the first registered extension, otherwise the classic lessons
    fun getInstance(): CLionExternalLessons =
      EP_NAME.extensionList.getOrNull(0) ?: ClassicExternalLessons()
  }
}
