package com.intellij.clion.featuresTrainer.lesson

import com.intellij.clion.featuresTrainer.lang.CppLangSupport
import training.learn.course.KLesson

/**
 * Base of the C/C++ lessons: a lesson with its id and name, run on C/C++ samples in the language of [CppLangSupport].
 */
abstract class CLionLesson(id: String, name: String) : KLesson(id, name) {
  override val languageId: String = CppLangSupport.lang
}
