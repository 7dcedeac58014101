/*
 * Defines a CLion feature-trainer lesson that runs a fixed sequence of tasks for renaming `Vector`
 * in a sample: invoke Rename, step through occurrences, undo, then rename again through the
 * template's virtual element. The shared `startId` marks a checkpoint taken before the first
 * rename, and later tasks restore to it when their UI is lost. `RenameLessonUtils` supplies the
 * task builders for the rename, the undo and the comment highlight.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import com.intellij.openapi.editor.impl.EditorComponentImpl
import java.awt.Rectangle
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.LessonUtil
import training.dsl.TaskContext

class CLionRenameLesson(sample: LessonSample) : CLionLesson("Refactorings.Rename",
                                                            CLionLessonsBundle.message("clion.rename.lesson.name")) {
  /**
   * Tasks run in declaration order, and `prepareSample` comes first so every later task works on
   * the sample text.
   */
  override val lessonContent: LessonContext.() -> Unit = {
    prepareSample(sample)
    val newNameExample = "Array"
    lateinit var startId: TaskContext.TaskId
    prepareRuntimeTask { LessonUtil.hideStandardToolwindows(project) }
    task {
      // This task shows no text; it only records its own id so later tasks have a point to roll
      // back to.
      startId = taskId
    }
    with(RenameLessonUtils) {
      renameElement(initialName, sample)
    }
    task {
      text(CLionLessonsBundle.message("clion.rename.inplace"))
    }
    task("NextTemplateVariable") {
      text(CLionLessonsBundle.message("clion.rename.navigate.over.occurrences", code(newNameExample), action(it)))
      trigger(it)
      // If the in-place rename UI disappears, the lesson returns to `startId` and the rename is
      // repeated.
      restoreByUi(startId)
    }
    with(RenameLessonUtils) {
      undoRename()
      highlightComment()
    }
    task("RenameElement") {
      text(CLionLessonsBundle.message("clion.rename.rename.overloads", action(it), code(initialName), code(newNameExample)))
      triggers(it)
    }
    task("SelectVirtualTemplateElement") {
      text(CLionLessonsBundle.message("clion.rename.rename.overloads.title", action(it)))
      trigger(it)
      restoreByUi(startId)
    }
    task("NextTemplateVariable") {
      text(CLionLessonsBundle.message("clion.rename.rename.overloads.again", code(newNameExample), action(it)))
      trigger(it)
      restoreByUi(startId)
    }
    task {
      text(CLionLessonsBundle.message("clion.rename.conclusion"))
    }
  }

  /**
   * This is read only when the lesson-content lambda runs, after construction, so declaring it
   * below `lessonContent` is fine.
   */
  private val initialName = "Vector"

  object RenameLessonUtils {
    fun LessonContext.renameElement(element: String, sample: LessonSample) {
      task("RenameElement") {
        text(CLionLessonsBundle.message("clion.rename.invoke.rename", action(it), code(element)))
        triggers(it)
        test { actions(it) }
        restoreIfModifiedOrMoved(sample)
      }
    }

    fun LessonContext.undoRename() {
      task("\$Undo") {
        triggers(it)
        text(CLionLessonsBundle.message("clion.rename.applied"))
        text(CLionLessonsBundle.message("clion.rename.undo", action(it)))
        test(waitEditorToBeReady = false) { actions(it) }
      }
    }

    fun LessonContext.highlightComment() {
      // Scrolls to the top so offsets map to visible coordinates before the rectangle is measured.
      prepareRuntimeTask { editor.scrollingModel.scroll(0, 0) }
      task {
        lateinit var rectangle: Rectangle
        before {
          val charsSequence = editor.document.charsSequence
          // Skipping the 7 characters of "// The " puts `start` at the first letter of "Vector",
          // while `end` is 13 characters past the match, just after "Vector".
          val start = charsSequence.indexOf("// The Vector", 0, false) + "// The ".length
          val startPoint = editor.offsetToXY(start)
          val highlightText = "// The Vector"
          val end = charsSequence.indexOf(highlightText, 0, false) + highlightText.length
          val endPoint = editor.offsetToXY(end)
          // The box is padded by 3 px on each side, so its width is the text span plus 6, and its
          // height is one line when both points share a line.
          rectangle = Rectangle(startPoint.x - 3, startPoint.y, endPoint.x - startPoint.x + 6, endPoint.y - startPoint.y + editor.lineHeight)
        }
        triggerAndBorderHighlight().componentPart { ui: EditorComponentImpl ->
          if (ui.editor != editor) null else rectangle
        }
      }
    }
  }

  override val helpLinks: Map<String, String>
    get() = mapOf(
      CLionLessonsBundle.message("clion.rename.help.link")
        to LessonUtil.getHelpLink("rename-refactorings.html"))
}
