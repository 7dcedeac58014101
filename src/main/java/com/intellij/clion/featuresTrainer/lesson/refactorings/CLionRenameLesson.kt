/*
 * Builds an interactive lesson that teaches renaming a symbol in a sample file: rename it with
 * comments and text updated, undo, then rename again with that update turned off. The lesson
 * content is one fixed sequence of tasks, and the nested helper object supplies reusable task
 * builders for starting a rename, undoing it and outlining a comment. `startId` is reassigned
 * during the sequence, so each later restore check returns to the most recently recorded starting
 * task.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import com.intellij.codeInsight.template.impl.TemplateManagerImpl
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.refactoring.RefactoringSettings
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.LessonUtil
import training.dsl.TaskContext
import training.dsl.gotItStep
import training.dsl.restoreAfterStateBecomeFalse
import training.ui.LearningUiHighlightingManager
import java.awt.Rectangle

class CLionRenameLesson(sample: LessonSample) : CLionLesson(
  "Refactorings.Rename",
  CLionLessonsBundle.message("clion.rename.lesson.name")
) {

  internal val initialName = "Vector"

  override val lessonContent: LessonContext.() -> Unit = {
    prepareSample(sample)

    val newNameExample = "Array"
    lateinit var startId: TaskContext.TaskId

    prepareRuntimeTask {
      // Turning on search in comments and text makes the first rename also rewrite "// The Vector"
      // into "// The Array", which the later highlight step points at.
      val refactoringSettings = RefactoringSettings.getInstance()
      refactoringSettings.RENAME_SEARCH_IN_COMMENTS_FOR_FILE = true
      refactoringSettings.RENAME_SEARCH_FOR_TEXT_FOR_FILE = true

      // Scrolls so the caret, and so the element to rename, is visible when the lesson starts.
      editor.scrollingModel.scroll(0, editor.caretModel.currentCaret.offset)
    }

    task {
      text(CLionLessonsBundle.message("clion.rename.description"))
      // Records this task so a cancelled rename template in the next typing step sends the user
      // back here.
      startId = taskId
    }

    with(RenameLessonUtils) {
      renameElement(initialName, sample)
    }

    task {
      // Passes only once the inline rename template is active; `restoreByTimer` rolls the lesson
      // back if that state is never reached.
      stateCheck {
        TemplateManagerImpl.getInstance(project).getActiveTemplate(editor) != null
      }
      restoreByTimer()
    }

    task("NextTemplateVariable") {
      triggers(it)
      text(CLionLessonsBundle.message("clion.rename.type.new.name", code(newNameExample), LessonUtil.rawEnter()))
      // When the template state disappears before the expected action fires, the lesson returns to
      // the task stored in `startId`.
      restoreAfterStateBecomeFalse(startId) {
        TemplateManagerImpl.getTemplateState(editor) == null
      }
      test(waitEditorToBeReady = false) {
        type(newNameExample)
        actions(it)
      }
    }

    waitBeforeContinue(500)

    with(RenameLessonUtils) {
      highlightComment("// The Array")

      // The prefix is passed into the message shown with the name `Vector`.
      undoRename("did")
    }

    task("RenameElement") {
      // Rolls the lesson back if the user edits the file after undoing.
      LessonUtil.restoreIfModified(this)
      triggers(it)
      text(CLionLessonsBundle.message("clion.rename.again", code(initialName), code(newNameExample), action(it)))
      test {
        actions(it)
      }
    }

    task("SelectVirtualTemplateElement") {
      before {
        LearningUiHighlightingManager.clearHighlights()
      }
      text(CLionLessonsBundle.message("clion.rename.show.option.popup", action(it)))
      // Reassigned so the second typing step restores to this option-popup step instead of the
      // first description task.
      startId = taskId
      test(waitEditorToBeReady = false) {
        actions(it)
      }
    }

    task("NextTemplateVariable") {
      triggers(it)
      text(CLionLessonsBundle.message("clion.rename.disable.update.option"))
      text(CLionLessonsBundle.message("clion.rename.type.new.name", code(newNameExample), LessonUtil.rawEnter()))
      // Restores when "// The Vector" is gone, which happens if comments were renamed again
      // because the update option stayed enabled.
      restoreAfterStateBecomeFalse(startId) {
        editor.document.text.contains("// The Vector")
      }
      test {
        type(newNameExample)
        actions(it)
      }
    }

    waitBeforeContinue(500)

    with(RenameLessonUtils) {
      // After the second rename this comment should still read Vector, so it is outlined as the
      // contrast to the first rename.
      highlightComment("// The Vector")
    }

    task {
      gotItStep(Balloon.Position.below, 0, CLionLessonsBundle.message("clion.rename.conclusion"), duplicateMessage = false)
    }
  }
  /**
   * One entry that maps the lesson's help label to the rename refactoring help page.
   */
  override val helpLinks: Map<String, String>
    get() = mapOf(
      CLionLessonsBundle.message("clion.rename.help.link") to LessonUtil.getHelpLink("rename-refactorings.html")
    )

  object RenameLessonUtils {
    fun LessonContext.renameElement(element: String, sample: LessonSample) {
      task("RenameElement") {
        // Restores if the file changes or the caret moves before the rename action is triggered.
        LessonUtil.restoreIfModifiedOrMoved(this)
        text(CLionLessonsBundle.message("clion.rename.press.rename", action(it), code(element)))
        triggers(it)
        // Offers a restore while the editor content differs from the sample.
        proposeRestore {
          LessonUtil.checkExpectedStateOfEditor(this, sample, checkModification = null)
        }
        test {
          actions(it)
        }
      }
    }

    fun LessonContext.undoRename(prefix: String) {
      task("\$Undo") {
        triggers(it)
        text(CLionLessonsBundle.message("clion.rename.applied", prefix, code("Vector")))
        text(CLionLessonsBundle.message("clion.rename.undo", action(it)))
        test(waitEditorToBeReady = false) {
          actions(it)
        }
      }
    }

    fun LessonContext.highlightComment(
      commentToHighlight: String,
      restoreState: TaskContext.() -> Unit = {}
    ) {
      prepareRuntimeTask {
        editor.scrollingModel.scroll(0, 0)
      }
      task {
        lateinit var rectangle: Rectangle
        before {
          val charsSequence = editor.document.charsSequence
          // Adding 7 skips the 7 characters of "// The ", so for "// The Array" (length 12) the
          // box spans the name between offsets index+7 and index+12.
          val startPoint = editor.offsetToXY(charsSequence.indexOf(commentToHighlight) + 7)
          val endPoint = editor.offsetToXY(charsSequence.indexOf(commentToHighlight) + commentToHighlight.length)
          // Pads 3 pixels on each side and adds one line height, so a single-line span gives a box
          // one line tall.
          rectangle = Rectangle(
            startPoint.x - 3, startPoint.y,
            endPoint.x - startPoint.x + 6, endPoint.y - startPoint.y + editor.lineHeight
          )
        }
        triggerAndBorderHighlight().explicitComponentPartDetection(EditorComponentImpl::class.java) { editorComponent ->
          val comp = editorComponent as EditorComponentImpl
          // Only the lesson's own editor is outlined; every other editor component returns null.
          if (comp.editor == editor) {
            // Width includes the 6-pixel padding, so the outline is dropped when the two points
            // are under 2 pixels apart.
            rectangle.takeIf { it.width >= 8 }
          }
          else null
        }
        // Lets callers attach restore conditions to the same highlight task; the default adds
        // nothing.
        restoreState()
      }
    }
  }
}
