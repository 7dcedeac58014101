/*
 * Runs a scripted lesson that teaches complete-statement in a C++ sample whose caret sits after an
 * inner `for` header. Four action tasks run in order, and each relies on the editor text the
 * previous one left. The `if` task finishes when a regex finds an empty `if` statement and offers
 * a restore when the editor drifts from the previous sample. Test blocks replay the typing and
 * action presses.
 */
package com.intellij.clion.featuresTrainer.lesson.completion

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import training.dsl.LessonContext
import training.dsl.LessonUtil
import training.dsl.LessonUtil.checkExpectedStateOfEditor
import training.dsl.LessonUtil.restoreIfModifiedOrMoved
import training.dsl.TaskRuntimeContext
import training.dsl.parseLessonSample
import training.dsl.proceedLink

class CLionStatementCompletionLesson : CLionLesson("Statement completion", CLionLessonsBundle.message("clion.statement.completion.lesson.name")) {

  /**
   * The caret marker puts the cursor right after the inner `for` header, which has no body yet.
   */
  val sample = parseLessonSample("""
    #include <iostream>

    int checkStatementCompletion()
    {
        std::cout << "Prime numbers between 1 and 100\n";

        for (int i = 2; i < 100; ++i) {
            bool isPrime = true;

            for (int j = 2; j < i; ++j)<caret>

            if (isPrime) {
                std::cout << i << " ";
            }
        }
    }""".trimIndent())

  override val lessonContent: LessonContext.() -> Unit = {
    prepareSample(sample)

    task {
      text(CLionLessonsBundle.message("clion.statement.completion.lesson.intro1"))
      text(CLionLessonsBundle.message("clion.statement.completion.lesson.intro2"))
      proceedLink()
    }

    actionTask("EditorCompleteStatement") {
      // Only this first completion task rolls the sample back if the learner edits the text or
      // moves the caret.
      restoreIfModifiedOrMoved(sample)
      CLionLessonsBundle.message("clion.statement.completion.complete.for", action(it), code("for"))
    }
    task("EditorCompleteStatement") { action ->
      text(CLionLessonsBundle.message("clion.statement.completion.complete.if", code("if"), action(action)))
      // Typing "if" and completing it yields `if () {}`, which the regex in checkIfAppended
      // matches.
      stateCheck {
        checkIfAppended()
      }
      proposeRestore {
        // A restore is offered unless the editor differs from the previous sample only by a typed
        // prefix of "if", such as "i".
        checkExpectedStateOfEditor(previous.sample) {
          "if".startsWith(it)
        }
      }
      test {
        type("if")
        actions(action)
      }
    }
    task("EditorCompleteStatement") { action ->
      val inputString = "i % j == 0"
      text(CLionLessonsBundle.message("clion.statement.completion.complete.condition", code(inputString), action(action), code("if")))
      // The condition and body tasks finish on the next use of the action, without checking the
      // resulting text.
      trigger(action)
      test {
        type(inputString)
        actions(action)
      }
    }
    task("EditorCompleteStatement") { action ->
      val inputString = "isPrime = false; break"
      text(CLionLessonsBundle.message("clion.statement.completion.complete.finish.body", code(inputString), action(action)))
      trigger(action)
      test {
        type(inputString)
        actions(action)
      }
    }
  }

  // True once the editor contains an empty `if () {}` statement
  private fun TaskRuntimeContext.checkIfAppended() =
    editor.document.text.contains(Regex("""if\s+\(\)\s*\{\}"""))

  override val helpLinks: Map<String, String> get() = mapOf(
    Pair(CLionLessonsBundle.message("clion.statement.completion.help.link"),
         LessonUtil.getHelpLink("auto-completing-code.html#statements_completion"))
  )
}
