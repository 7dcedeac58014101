/*
 * Teaches extending and shrinking the selection. The lesson runs EditorSelectWord three times from
 * a caret inside the toupper call, then EditorUnSelectWord once, each time on the same sample.
 */
package com.jetbrains.cidr.radler.featuresTrainer

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.LessonUtil
import training.dsl.LessonUtil.restoreIfModifiedOrMoved
import training.dsl.parseLessonSample

/**
 * Extends the selection from the word at the caret to the call, the statement and the block, then shrinks it.
 */
class RadSelectionLesson : CLionLesson("Select", CLionLessonsBundle.message("clion.select.lesson.name")) {
  /**
   * The caret sits on the c argument of std::toupper, so each extension step widens the selection
   * outward from that word.
   */
  private val sample: LessonSample = parseLessonSample("""
    #include <string>

    std::string shout(const std::string &text) {
        std::string result = text;
        for (char &c : result) {
            c = static_cast<char>(std::toupper(<caret>c));
        }
        return result;
    }
    """.trimIndent())

  /**
   * The sample is shown as lessons/select.cpp.
   */
  override val sampleFilePath: String get() = "lessons/select.cpp"

  /**
   * restoreIfModifiedOrMoved is set on every step, so each step has restore handling if the user
   * changes the text or moves the caret.
   */
  override val lessonContent: LessonContext.() -> Unit = {
    prepareSample(sample)

    actionTask("EditorSelectWord") { restoreIfModifiedOrMoved(); CLionLessonsBundle.message("clion.select.word", action(it)) }
    actionTask("EditorSelectWord") { restoreIfModifiedOrMoved(); CLionLessonsBundle.message("clion.select.expression", action(it)) }
    actionTask("EditorSelectWord") { restoreIfModifiedOrMoved(); CLionLessonsBundle.message("clion.select.statement", action(it)) }
    actionTask("EditorUnSelectWord") { restoreIfModifiedOrMoved(); CLionLessonsBundle.message("clion.select.shrink", action(it)) }
  }

  /**
   * A single help link, pointing at the code-selection section.
   */
  override val helpLinks: Map<String, String> get() = mapOf(
    CLionLessonsBundle.message("clion.select.help.link") to LessonUtil.getHelpLink("working-with-source-code.html#editor_code_selection")
  )
}
