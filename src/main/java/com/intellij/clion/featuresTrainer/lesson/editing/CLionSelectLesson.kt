/*
 * Builds a C/C++ lesson that widens the selection three times and then shrinks it once. The user
 * starts with the caret inside a variable name, and the lesson links to the matching help page.
 */
package com.intellij.clion.featuresTrainer.lesson.editing

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.LessonUtil
import training.dsl.LessonUtil.restoreIfModifiedOrMoved
import training.dsl.parseLessonSample

/**
 * Extends the selection from the word under the caret to the enclosing expression, statement and block, then
 * shrinks it back.
 */
class CLionSelectLesson : CLionLesson("Select", CLionLessonsBundle.message("clion.select.lesson.name")) {
  /**
   * The caret marker sits inside value in the loop body, so the successive widenings have a word,
   * an enclosing expression and a statement to take.
   */
  private val sample: LessonSample = parseLessonSample("""
    #include <vector>

    int sum(const std::vector<int> &values) {
        int total = 0;
        for (int value : values) {
            total += val<caret>ue * 2;
        }
        return total;
    }
    """.trimIndent())

  override val sampleFilePath: String get() = "lessons/select.cpp"

  /**
   * The three widening steps share one action id but are separate tasks, so the user invokes the
   * action once per step. Each step checks for edits or caret moves, and the last step uses the
   * shrinking action.
   */
  override val lessonContent: LessonContext.() -> Unit = {
    prepareSample(sample)

    actionTask("EditorSelectWord") { restoreIfModifiedOrMoved(); CLionLessonsBundle.message("clion.select.word", action(it)) }
    actionTask("EditorSelectWord") { restoreIfModifiedOrMoved(); CLionLessonsBundle.message("clion.select.expression", action(it)) }
    actionTask("EditorSelectWord") { restoreIfModifiedOrMoved(); CLionLessonsBundle.message("clion.select.statement", action(it)) }
    actionTask("EditorUnSelectWord") { restoreIfModifiedOrMoved(); CLionLessonsBundle.message("clion.select.shrink", action(it)) }
  }

  override val helpLinks: Map<String, String> get() = mapOf(
    CLionLessonsBundle.message("clion.select.help.link") to LessonUtil.getHelpLink("working-with-source-code.html#editor_code_selection")
  )
}
