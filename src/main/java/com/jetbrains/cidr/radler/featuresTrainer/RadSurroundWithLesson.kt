/*
 * Teaches Surround With. The lesson opens with two statements selected, runs the SurroundWith
 * step, then waits for the user to choose the "if" item.
 */
package com.jetbrains.cidr.radler.featuresTrainer

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.LessonUtil
import training.dsl.parseLessonSample

/**
 * Wraps the selected statements in an if block with Surround With, picking the item from the popup.
 */
class RadSurroundWithLesson : CLionLesson("Surround and unwrap", CLionLessonsBundle.message("clion.surround.lesson.name")) {
  /** The popup item the lesson asks for. */
  internal val surroundItemName = "if"

  /**
   * The selection covers both output statements, so the chosen construct wraps them together.
   */
  internal val sample: LessonSample = parseLessonSample("""
    #include <iostream>

    void greet(bool polite) {
        <select>std::cout << "Hello";
        std::cout << ", world!\n";</select>
    }
    """.trimIndent())

  override val sampleFilePath: String get() = "lessons/surround.cpp"

  override val lessonContent: LessonContext.() -> Unit = {
    prepareSample(sample)

    task("SurroundWith", RadSurroundLessonStep(this@RadSurroundWithLesson))
    task {
      text(CLionLessonsBundle.message("clion.rad.surround.choose", code(surroundItemName)))
      // The sample contains no "if (", so this check passes only after the surround has inserted
      // one.
      stateCheck { editor.document.text.contains("if (") }
    }
  }

  /**
   * The help link points at the page on surrounding code with language constructs.
   */
  override val helpLinks: Map<String, String> get() = mapOf(
    CLionLessonsBundle.message("clion.surround.help.link") to LessonUtil.getHelpLink("surrounding-blocks-of-code-with-language-constructs.html")
  )
}
