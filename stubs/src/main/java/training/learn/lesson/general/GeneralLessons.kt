// Stand-in for the host platform's general lessons that each language fills with its own sample: Find Action,
// duplicate lines, move lines.
package training.learn.lesson.general

import training.dsl.LessonContext
import training.dsl.LessonSample
import training.learn.course.KLesson

open class GotoActionLesson(val sample: LessonSample) : KLesson("Actions", "Find action") {
  /**
   * Only opens the sample and waits for Find Action, unlike the platform's lesson, which goes on
   * through further steps.
   */
  override val lessonContent: LessonContext.() -> Unit = {
    prepareSample(sample)
    actionTask("GotoAction") { "Press ${action(it)} and find an action by its name." }
  }
}

open class DuplicateLesson(val sample: LessonSample) : KLesson("Duplicate", "Duplicate and delete lines") {
  override val lessonContent: LessonContext.() -> Unit = {
    prepareSample(sample)
    actionTask("EditorDuplicate") { "Press ${action(it)} to duplicate the line." }
    actionTask("EditorDeleteLine") { "Press ${action(it)} to delete the line." }
  }
}

open class MoveLesson(val caretText: String, val sample: LessonSample) : KLesson("Move", "Move code fragments") {
  override val lessonContent: LessonContext.() -> Unit = {
    prepareSample(sample)
    actionTask("MoveLineDown") { "Press ${action(it)} to move the line down." }
    caret(caretText)
    actionTask("MoveStatementUp") { "Press ${action(it)} to move the whole ${code(caretText)} up." }
  }
}
