// Stand-in for the host platform's features-trainer LessonUtil: helpers lessons share (help links, sample
// checks, restore proposals); checks compare the editor with the sample, nothing is shown.
package training.dsl

import com.intellij.openapi.project.Project
import java.awt.Point
import javax.swing.JList
import javax.swing.KeyStroke

object LessonUtil {
  /** The product name lessons put into their texts. */
  val productName: String get() = com.intellij.openapi.application.ApplicationNamesInfo.getInstance().fullProductName

  /** Columns of the gutter where breakpoints are clicked. */
  val breakpointXRange: (width: Int) -> IntRange = { IntRange(13, it - 17) }

  fun getHelpLink(topic: String): String = getHelpLink(null, topic)

  fun getHelpLink(ide: String?, topic: String): String = "https://www.jetbrains.com/help/${ide ?: "idea"}/$topic"

  fun rawEnter(): String = "<raw_shortcut>Enter</raw_shortcut>"

  fun rawKeyStroke(keyStroke: KeyStroke): String = "<raw_shortcut>$keyStroke</raw_shortcut>"

  /** The index of the first list item the check accepts, null when none does. */
  fun findItem(ui: JList<*>, checkList: (item: Any) -> Boolean): Int? {
    for (i in 0 until ui.model.size) {
      val elementAt = ui.model.getElementAt(i)
      if (elementAt != null && checkList(elementAt)) return i
    }
    return null
  }

  /** The sample text with the given text put at its caret. */
  fun insertIntoSample(sample: LessonSample, inserted: String): String =
    sample.text.substring(0, sample.startOffset) + inserted + sample.text.substring(sample.startOffset)

  fun TaskContext.restoreIfModified(sample: LessonSample? = null) {}

  @JvmName("restoreIfModifiedOf")
  fun restoreIfModified(task: TaskContext, sample: LessonSample? = null) {}

  fun TaskContext.restoreIfModifiedOrMoved(sample: LessonSample? = null) {}

  @JvmName("restoreIfModifiedOrMovedOf")
  fun restoreIfModifiedOrMoved(task: TaskContext, sample: LessonSample? = null) {}

  /** A restore proposal when the editor text differs from the sample (beyond what the check lets pass). */
  fun TaskRuntimeContext.checkExpectedStateOfEditor(sample: LessonSample, checkPosition: Boolean = true,
                                                    checkModification: ((String) -> Boolean)? = { it.isEmpty() }): RestoreNotification? {
    val current = editor.document.text
    if (current == sample.text) return null
    if (checkModification != null && current.length >= sample.text.length) {
      val prefix = sample.text.substring(0, sample.startOffset)
      val suffix = sample.text.substring(sample.startOffset)
      if (current.startsWith(prefix) && current.endsWith(suffix) &&
          checkModification(current.substring(prefix.length, current.length - suffix.length))) return null
    }
    return RestoreNotification("The sample has been modified") {}
  }

  @JvmName("checkExpectedStateOfEditorOf")
  fun checkExpectedStateOfEditor(context: TaskRuntimeContext, sample: LessonSample, checkPosition: Boolean = true,
                                 checkModification: ((String) -> Boolean)? = { it.isEmpty() }): RestoreNotification? =
    context.checkExpectedStateOfEditor(sample, checkPosition, checkModification)

  fun TaskRuntimeContext.sampleRestoreNotification(message: String, sample: LessonSample): RestoreNotification? =
    if (editor.document.text == sample.text) null else RestoreNotification(message) {}

  fun LessonContext.highlightInEditor(text: String) {}

  fun hideStandardToolwindows(project: Project) {}

  fun restorePopupPosition(project: Project, key: String, location: Point?) {}

  /** Whether the editor holds the sample with [expected] put at its numbered mark [id] (spaces aside). */
  fun checkEditorModification(context: TaskRuntimeContext, sample: LessonSample, id: Int, expected: String): Boolean {
    val at = sample.getPosition(id).startOffset
    val wanted = sample.text.substring(0, at) + expected + sample.text.substring(at)
    return context.editor.document.text.filterNot { it.isWhitespace() } == wanted.filterNot { it.isWhitespace() }
  }

  /** The remark that closing the project returns to the welcome screen; none outside a running IDE. */
  fun returnToWelcomeScreenRemark(): String = ""

  /** Offers the feedback form of a finished lesson; nothing is shown here. */
  fun showFeedbackNotification(lesson: training.learn.course.KLesson, project: Project) {}
}
