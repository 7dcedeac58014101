/*
 * Builds an interactive lesson that teaches smart type completion on a small C++ sample whose
 * caret sits inside a call to startSeason. Four tasks run in order: an introduction, invoking
 * smart completion until a list item containing "summer" appears, choosing that item, and
 * completing the statement. Choosing the item is checked by comparing the whole editor text with
 * the sample plus the inserted constant. The first two tasks offer to restore the sample when the
 * editor drifts from its expected state.
 */
package com.intellij.clion.featuresTrainer.lesson.completion

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.LessonUtil
import training.dsl.TaskContext
import training.dsl.parseLessonSample
import training.dsl.proceedLink
import training.learn.LessonsBundle
import training.util.isToStringContains

class CLionSmartCompletionLesson : CLionLesson("Smart completion", LessonsBundle.message("smart.completion.lesson.name")) {
  private val sample: LessonSample = parseLessonSample("""
  #include <iostream>

  enum Season {
      winter,
      spring,
      summer,
      autumn,
  };

  void startSeason(Season s)
  {
      std::cout << "Season " << s << " just started!\n";
  }

  int main()
  {
      startSeason(<caret>
  }""".trimIndent())

  /**
   * Shared by the first two tasks so that either can offer a reset back to the original sample.
   */
  private fun TaskContext.proposeRestoreMe() {
    proposeRestore {
      with(LessonUtil) { checkExpectedStateOfEditor(sample) }
    }
  }

  override val lessonContent: LessonContext.() -> Unit
    get() = {
      // The enum constant the user is expected to pick from the smart completion list
      val enumName = "summer"

      prepareSample(sample)

      task {
        proposeRestoreMe()
        text(CLionLessonsBundle.message("clion.smart.completion.introduction"))
        proceedLink()
      }
      task("SmartTypeCompletion") {
        text(CLionLessonsBundle.message("clion.smart.completion.use.smart.completion",
                                        code("Season"), code("startSeason"), action(it)))
        // The task advances only when a completion list shows an entry containing "summer", not
        // merely when the action runs.
        triggerAndBorderHighlight().listItem { ui -> ui.isToStringContains(enumName) }
        proposeRestoreMe()
        test { actions(it) }
      }
      task {
        // For example, the caret line becomes "startSeason(summer", with nothing else changed.
        val result = LessonUtil.insertIntoSample(sample, enumName)
        text(CLionLessonsBundle.message("clion.smart.completion.finish.completion", code(enumName), shortcut("Enter")))
        restoreByUi()
        // The check uses exact equality, so any extra edit keeps this task from finishing.
        stateCheck {
          editor.document.text == result
        }
        test {
          ideFrame {
            jListContains(enumName)
              .item(enumName).doubleClick()
          }
        }
      }
      task("EditorCompleteStatement") {
        caret(17, 23)
        // The task finishes when the user invokes this action; the resulting editor text is not
        // checked.
        trigger(it)
        text(CLionLessonsBundle.message("clion.completion.complete.statement", action(it)))
        test { actions(it) }
      }
    }

  override val helpLinks: Map<String, String>
    get() = mapOf(Pair(CLionLessonsBundle.message("clion.smart.completion.help.link"),
                       LessonUtil.getHelpLink("clion", "auto-completing-code.html#smart_type_matching_completion")))
}
