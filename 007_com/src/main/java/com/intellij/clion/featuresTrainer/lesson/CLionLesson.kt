package com.intellij.clion.featuresTrainer.lesson

import training.learn.course.KLesson

/**
 * Base of the C/C++ lessons: a lesson with its id and name, run on C/C++ samples.
 */
abstract class CLionLesson(id: String, name: String) : KLesson(id, name) {
  override val languageId: String = "ObjectiveC"
}
