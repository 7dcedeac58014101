/*
 * Declares the factory for C++ lessons whose implementations come from the training.clion.lessons
 * extension point, with a built-in fallback.
 */
package com.intellij.clion.featuresTrainer.course

import com.intellij.openapi.extensions.ExtensionPointName
import training.dsl.LessonSample
import training.learn.course.KLesson

interface CLionExternalLessons {
  fun createRenameLesson(ls: LessonSample): KLesson
  fun createChangeSignatureLesson(): KLesson?
  fun createExtractLesson(ls: LessonSample): KLesson
  fun createContextActionLesson(): KLesson
  fun createSelectLesson(): KLesson
  fun createSurroundAndUnwrapLesson(): KLesson
  fun createStatementCompletionLesson(): KLesson?


  companion object {
    private val EP_NAME =
      ExtensionPointName.create<CLionExternalLessons>("training.clion.lessons")

    fun getInstance(): CLionExternalLessons {
      // Only the first registered extension is used; when none is registered, a new
      // ClassicExternalLessons is built on every call.
      return EP_NAME.extensionList.getOrElse(0) { ClassicExternalLessons() }
    }
  }
}
