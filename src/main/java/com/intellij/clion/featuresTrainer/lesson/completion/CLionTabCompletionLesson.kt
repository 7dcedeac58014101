/*
 * A feature-trainer lesson that teaches choosing a completion item with Tab on a small C++ sample,
 * so it replaces the identifier at the caret. Its tasks run in order: an intro with a proceed
 * link, opening code completion, selecting firstName in the popup, then pressing Tab. The last two
 * tasks inspect the popup list that the completion task highlighted, through the shared
 * selectNeededItem helper.
 */
package com.intellij.clion.featuresTrainer.lesson.completion

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.LessonUtil
import training.dsl.TaskRuntimeContext
import training.dsl.defaultRestoreDelay
import training.dsl.parseLessonSample
import training.dsl.proceedLink
import training.dsl.restoreAfterStateBecomeFalse
import training.learn.LessonsBundle
import training.util.isToStringContains
import javax.swing.JList

class CLionTabCompletionLesson : CLionLesson("Tab completion", 
                                             CLionLessonsBundle.message("clion.tab.completion.lesson.name")) {
  /**
   * The caret marker sits at the start of lastName, so completing there and pressing Tab
   * overwrites lastName instead of inserting before it.
   */
  private val sample: LessonSample = parseLessonSample("""
#include <iostream>
#include <string>

struct Person
{
    std::string firstName;
    std::string lastName;
    int age;
};

int main()
{
    Person p = {"Jane", "Doe", 23};
    std::cout << p.<caret>lastName;
}""".trimMargin())

  private val completionItem = "firstName"
  /**
   * Matches list entries by their string form containing firstName; used for highlighting, restore
   * checks and selection checks alike.
   */
  private val isTotalItem: (Any) -> Boolean = { isToStringContains(it, completionItem) }

  override val lessonContent: LessonContext.() -> Unit = {
      prepareSample(sample)
      task {
        text(CLionLessonsBundle.message("clion.tab.completion.lesson.intro"))
        proceedLink()
      }

      task("CodeCompletion") {
        text(CLionLessonsBundle.message("clion.tab.completion.start.completion", code("lastName"), code(completionItem), action(it)))
        // The highlighted list becomes previous.ui, which the later tasks read.
        triggerAndBorderHighlight().listItem { item -> isTotalItem(item) }
        test { actions(it) }
      }

      task {
        text(CLionLessonsBundle.message("clion.tab.completion.select.item", code(completionItem)))
        restoreState(delayMillis = defaultRestoreDelay) {
          val list = previous.ui as? JList<*>
          // Goes back to the completion task when the popup is gone, hidden, or no longer offers
          // firstName.
          list == null || !list.isShowing || LessonUtil.findItem(list, isTotalItem) == null
        }
        // A missing list (null) counts as not done.
        stateCheck { selectNeededItem() ?: false }
        test {
          ideFrame {
            jListContains(completionItem).item(completionItem).click()
          }
        }
      }

      task {
        text(CLionLessonsBundle.message("clion.tab.completion.use.tab.completion", action("EditorEnter"),
                                        code(completionItem), code("lastName"), action("EditorTab")))
        trigger("EditorChooseLookupItemReplace")
        // The condition is false only while firstName is selected; a closed list (null) yields
        // true.
        restoreAfterStateBecomeFalse { selectNeededItem()?.not() ?: true }
        test { invokeActionViaShortcut("TAB") }
      }
  }

  // null when no completion list is present, otherwise whether the wanted item is selected
  private fun TaskRuntimeContext.selectNeededItem(): Boolean? {
    // Returns null when the earlier task's component is not a list.
    val list = previous.ui as? JList<Any> ?: return null

    if (!list.isShowing) {
      return false
    }
    val index = list.selectedIndex
    // An index of -1 means nothing is selected.
    if (index == -1) return false
    return isTotalItem(list.model.getElementAt(index))
  }

  override val helpLinks: Map<String, String> get() {
    return mapOf(LessonsBundle.message("help.code.completion") to LessonUtil.getHelpLink("auto-completing-code.html"))
  }
}
