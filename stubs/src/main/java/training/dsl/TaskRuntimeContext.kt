// Stand-in for the host platform's features-trainer TaskRuntimeContext: the project and editor a lesson task runs in.
package training.dsl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

open class TaskRuntimeContext(val project: Project, val editor: Editor) {
  /** What the task before this one left (set by the runner; empty until then). */
  var previous: PreviousTaskInfo = PreviousTaskInfo()

  /** Disposed when the lesson ends: what a task subscribes to lives as long as the lesson. */
  val lessonDisposable: com.intellij.openapi.Disposable = com.intellij.openapi.util.Disposer.newDisposable()

  /** Runs [runnable] later on the UI thread, while the task is still the current one. */
  fun taskInvokeLater(modalityState: com.intellij.openapi.application.ModalityState? = null, runnable: () -> Unit) {
    com.intellij.openapi.application.invokeLater(modalityState, runnable)
  }

  /** Puts the sample's text into the lesson's editor, with the caret at the sample's start. */
  fun setSample(sample: LessonSample) {
    editor.document.setText(sample.text)
    editor.caretModel.moveToOffset(sample.startOffset)
  }

  /** The file of the lesson's editor. */
  val virtualFile: com.intellij.openapi.vfs.VirtualFile
    get() = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(editor.document) ?: error("The editor has no file")

  /** The component that has the keyboard focus now; null when none has. */
  val focusOwner: java.awt.Component?
    get() = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
}
