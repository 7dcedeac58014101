/*
 * Builds a C/C++ lesson in which a preselected pair of statements is wrapped with Surround With
 * and then unwrapped again. It ends with a link to the matching help page.
 */
package com.intellij.clion.featuresTrainer.lesson.editing

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.LessonUtil
import training.dsl.LessonUtil.restoreIfModifiedOrMoved
import training.dsl.parseLessonSample

/** Wraps the selected statements in a construct with Surround With, then removes that construct again with Unwrap. */
class CLionSurroundAndUnwrapLesson : CLionLesson("Surround and unwrap", CLionLessonsBundle.message("clion.surround.lesson.name")) {
  /**
   * The select markers cover both output statements, so Surround With has a selection to wrap as
   * soon as the sample opens.
   */
  private val sample: LessonSample = parseLessonSample("""
    #include <iostream>

    void greet(bool polite) {
        <select>std::cout << "Hello";
        std::cout << ", world!\n";</select>
    }
    """.trimIndent())

  override val sampleFilePath: String get() = "lessons/surround.cpp"

  /**
   * Only the first step guards against edits. The Unwrap step comes after Surround With has
   * already changed the text, so it has no such check.
   */
  override val lessonContent: LessonContext.() -> Unit = {
    prepareSample(sample)

    actionTask("SurroundWith") { restoreIfModifiedOrMoved(); CLionLessonsBundle.message("clion.surround.with", action(it)) }
    actionTask("Unwrap") { CLionLessonsBundle.message("clion.surround.unwrap", action(it)) }
  }

  override val helpLinks: Map<String, String> get() = mapOf(
    CLionLessonsBundle.message("clion.surround.help.link") to LessonUtil.getHelpLink("surrounding-blocks-of-code-with-language-constructs.html")
  )
}
