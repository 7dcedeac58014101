/*
 * Teaches multiple selections as an ordered chain of tasks on the given sample. The user selects a
 * symbol, adds the next occurrence, drops the last one, selects all occurrences, types double over
 * every selection, and then presses Escape. Most steps restore the sample when the editor no
 * longer matches what that step expects, such as edited text, a different selection or the wrong
 * caret count.
 */
package com.intellij.clion.featuresTrainer.lesson.editing

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.LessonUtil

class CLionMultipleSelectionLesson(sample: LessonSample) :
  CLionLesson("EditorBasics.MultiSelection", CLionLessonsBundle.message("clion.multiple.selections.lesson.name")) {
  override val lessonContent: LessonContext.() -> Unit = {
    prepareSample(sample)

    actionTask("SelectNextOccurrence") {
      LessonUtil.restoreIfModifiedOrMoved(this)
      CLionLessonsBundle.message("clion.multiple.selections.select.symbol", action(it))
    }

    actionTask("SelectNextOccurrence") {
      restoreState {
        // Rolls back if the text was edited or the selection is not exactly "float", the word this
        // step builds on.
        sample.text != editor.document.text || editor.selectionModel.selectedText != "float"
      }
      CLionLessonsBundle.message("clion.multiple.selections.select.next.symbol", action(it))
    }

    actionTask("UnselectPreviousOccurrence") {
      restoreState {
        sample.text != editor.document.text || editor.caretModel.caretCount < 2
      }
      CLionLessonsBundle.message("clion.multiple.selections.deselect.symbol", action(it))
    }
    actionTask("SelectAllOccurrences") {
      LessonUtil.restoreIfModifiedOrMoved(this)
      CLionLessonsBundle.message("clion.multiple.selections.select.all", action(it))
    }

    task {
      text(CLionLessonsBundle.message("clion.multiple.selections.replace", code("double"), code("float")))
      // Ten is the caret count this step expects once all occurrences are selected, and any other
      // count restores the state.
      restoreState { editor.caretModel.caretCount != 10 }
      stateCheck {
        val chars = editor.document.charsSequence
        editor.caretModel.allCarets.all {
          // Each caret needs at least six characters before it, and those six must spell double.
          // The length check keeps subSequence from getting a negative start.
          !it.hasSelection() && it.offset >= "double".length &&
          chars.subSequence(it.offset - "double".length, it.offset).toString() == "double"
        }
      }
      test { type("double") }
    }

    task("EditorEscape") {
      // A count below two means the carets have collapsed to one.
      stateCheck { editor.caretModel.caretCount < 2 }
      text(CLionLessonsBundle.message("clion.multiple.selections.escape", action(it)))
      test { actions(it) }
    }
  }

  override val helpLinks: Map<String, String> get() = mapOf(
    Pair(CLionLessonsBundle.message("clion.multiple.selections.help.multiple.carets"),
         LessonUtil.getHelpLink("multicursor.html")))

  override val sampleFilePath = "lessons/multiple_selection.cpp"
}
