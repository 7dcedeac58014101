/*
 * Builds a rename lesson in which the learner renames the sample's Vector element twice. The first
 * pass uses the shared rename steps, waits for focus to return to the editor, then runs the shared
 * undo and comment-highlight steps. The second pass starts from the RenameElement action, waits
 * for the rename dialog and highlights an option checkbox. It ends once the editor text differs
 * from the sample. startId is assigned again at the second pass, so the later restore checks
 * return to that task instead of the first one.
 */
package com.jetbrains.cidr.radler.featuresTrainer

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import com.intellij.clion.featuresTrainer.lesson.refactorings.CLionRenameLesson
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.refactoring.RefactoringSettings
import com.intellij.ui.components.JBCheckBox
import com.intellij.util.ui.UIUtil
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.LessonUtil
import training.dsl.LessonUtil.checkExpectedStateOfEditor
import training.dsl.LessonUtil.restoreIfModified
import training.dsl.TaskContext
import training.dsl.restoreAfterStateBecomeFalse
import javax.swing.JDialog

class RadRenameLesson(sample: LessonSample) : CLionLesson("Refactorings.Rename",
                                                          CLionLessonsBundle.message("clion.rename.lesson.name")) {
  internal val initialName = "Vector"
  override val lessonContent: LessonContext.() -> Unit = {
      prepareSample(sample)

      val initialName = this@RadRenameLesson.initialName
      val newNameExample = "Array"
      lateinit var startId: TaskContext.TaskId

      prepareRuntimeTask {
        // This runs again on each restart, so the setting begins switched off no matter what an
        // earlier run left.
        RefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_FILE = false
        editor.scrollingModel.scroll(0, editor.caretModel.currentCaret.offset)
      }

      task { startId = taskId }
      with(CLionRenameLesson.RenameLessonUtils) { renameElement(initialName, sample) }
      task {
        stateCheck { focusOwner is EditorComponentImpl }
      }
      task {
        // This goes back to the startId task when the editor, still focused on the unchanged
        // sample text, stops meeting this condition.
        restoreAfterStateBecomeFalse(startId) {
          focusOwner is EditorComponentImpl && editor.document.text == sample.text
        }
        test {
          type(newNameExample)
        }
      }

      with(CLionRenameLesson.RenameLessonUtils) { undoRename("did") }
      with(CLionRenameLesson.RenameLessonUtils) { highlightComment("// The Vector") }

      task("RenameElement") {
        startId = taskId
        restoreIfModified()
        text(CLionLessonsBundle.message("clion.rad.rename.again", code(initialName), code(newNameExample), action(it)))
        triggers(it)
        proposeRestore {
          // The editor counts as changed when its text does not match the sample.
          checkExpectedStateOfEditor(sample, false)
        }
        test { actions(it) }
      }
      task {
        before { }
        stateCheck {
          // This walks up from the focused component to the JDialog that holds it; if nothing is
          // focused or there is no dialog, the title is null and the check fails.
          val dialogTitle = focusOwner?.let { UIUtil.getParentOfType(JDialog::class.java, it) }?.title
          dialogTitle == CLionLessonsBundle.message("clion.rename.dialog.title")
        }
        restoreByTimer()
      }
      val checkBoxText = CLionLessonsBundle.message("clion.rename.option.text")
      task {
        // This matches any JBCheckBox whose text contains the option label; a null text never
        // matches.
        triggerAndBorderHighlight().component { ui: JBCheckBox ->
          ui.text?.contains(checkBoxText) ?: false
        }
      }
      task {
        text(CLionLessonsBundle.message("clion.rename.enable.update.option", checkBoxText))
        text(CLionLessonsBundle.message("clion.rename.type.new.name", code(newNameExample), LessonUtil.rawEnter()))
        restoreAfterStateBecomeFalse(startId) {
          focusOwner is EditorComponentImpl && editor.document.text == sample.text
        }
        test {
          type(newNameExample)
        }
      }
      task {
        // The task passes only after the rename is applied, that is, once focus is back in the
        // editor and the text no longer equals the sample.
        stateCheck { focusOwner is EditorComponentImpl && editor.document.text != sample.text }
        text(CLionLessonsBundle.message("clion.rename.conclusion"))
        // The check is tied to the comment text, so it keeps holding while "// The Vector" is
        // still in the document.
        restoreAfterStateBecomeFalse(startId) {
          focusOwner is EditorComponentImpl && editor.document.text.contains("// The Vector")
        }
      }
    }

  override val helpLinks: Map<String, String>
    get() = mapOf(CLionLessonsBundle.message("clion.rename.help.link") to LessonUtil.getHelpLink("rename-refactorings.html"))
}
