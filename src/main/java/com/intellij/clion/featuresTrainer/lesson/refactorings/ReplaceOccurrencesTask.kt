package com.intellij.clion.featuresTrainer.lesson.refactorings

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import kotlin.jvm.internal.Ref
import training.dsl.TaskContext

internal class ReplaceOccurrencesTask(private val replaceOccurrences: String,
                                              private val extractTaskId: Ref.ObjectRef<TaskContext.TaskId>,
                                              private val beforeExtract: Ref.ObjectRef<String>) : (TaskContext) -> Unit {
  override fun invoke(task: TaskContext) {
    task.text(CLionLessonsBundle.message("clion.extract.constant.replace.occurrences",
                                    task.strong(replaceOccurrences)))
    // Rolls back to the extract task when the UI leaves the popup; a null reference throws, so the
    // extract step has to run and set it first.
    task.restoreByUi(extractTaskId.element
                     ?: throw UninitializedPropertyAccessException("lateinit property extractTaskId has not been initialized"))
    // Passes once the document text differs from the snapshot saved before extracting, so any
    // change counts as done.
    task.stateCheck {
      editor.document.text != beforeExtract.element
    }
    task.test {
      ideFrame {
        /* The popup focuses its top item by itself, which can interfere with the test's events.
           Sleep briefly to let the UI get ready before clicking. */
        Thread.sleep(500)
        jListContains("ALL").item("ALL").click()
      }
    }
  }
}
