/*
 * Teaches postfix completion in C++ using a sample that stops after "auto ptr = Widget". The
 * learner types ".make", picks make_unique from the lookup list, and then runs the
 * complete-statement action. Each task shows text, waits for its trigger, and carries a test
 * script that replays the step. A help link points to the postfix section of the completion docs.
 */
package com.intellij.clion.featuresTrainer.lesson.completion

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import org.intellij.lang.annotations.Language
import training.dsl.LessonContext
import training.dsl.LessonUtil
import training.dsl.LessonUtil.restoreIfModifiedOrMoved
import training.dsl.parseLessonSample
import training.dsl.proceedLink
import training.learn.LessonsBundle
import training.util.isToStringContains

class CLionPostfixCompletionLesson : CLionLesson("Postfix completion", LessonsBundle.message("postfix.completion.lesson.name")) {
  @Language("C++")
  val sample = parseLessonSample("""
    #include <string>
    #include <vector>
    #include <memory>
    
    class Widget {
    public:
        Widget()
                : name("Unnamed widget"), x(0), y(0), width(400), height(300) {}

    private:
        std::string name;
        int x, y, width, height;
    };
    
    int main() {
        auto ptr = Widget<caret>
    }""".trimIndent())

  /**
   * The suffix is typed directly after "Widget", and the item is matched against lookup entries by
   * their string form.
   */
  private val completionSuffix = ".make"
  private val completionItem = "make_unique"

  override val lessonContent: LessonContext.() -> Unit = {
    prepareSample(sample)
    task {
      text(LessonsBundle.message("postfix.completion.intro"))
      proceedLink()
    }
    task {
      restoreIfModifiedOrMoved()
      text(CLionLessonsBundle.message("clion.postfix.completion.type", code(completionSuffix)))
      // The task passes once any entry in the shown lookup list has a string form containing
      // make_unique, and that list gets a highlighted border.
      triggerAndBorderHighlight().listItem {
        item -> isToStringContains(item, completionItem)
      }
      test {
        type(completionSuffix)
      }
    }
    task("EditorChooseLookupItem") {
      trigger(it)
      text(CLionLessonsBundle.message("clion.postfix.completion.complete", code(completionItem), action(it)))
      restoreByUi()
      // The test does not wait for the editor because the lookup popup is open; it clicks the
      // make_unique entry and then presses ENTER.
      test(waitEditorToBeReady = false) {
        ideFrame {
          jListContains(completionItem).item(completionItem).click()
          invokeActionViaShortcut("ENTER")
        }
      }

    }
    task("EditorCompleteStatement") {
      // The step passes when the complete-statement action runs, and the test invokes that action
      // directly.
      trigger(it)
      text(CLionLessonsBundle.message("clion.completion.complete.statement", action(it)))
      test {
        actions(it)
      }
    }
  }

  /**
   * The help link is built from a page name and the anchor of its postfix completion section.
   */
  override val helpLinks: Map<String, String> get() = mapOf(
    LessonsBundle.message("postfix.completion.help.link") to
      LessonUtil.getHelpLink("auto-completing-code.html#postfix_completion")
  )
}
