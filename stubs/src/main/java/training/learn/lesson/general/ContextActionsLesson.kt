// Stand-in for the host platform's ContextActionsLesson: the shared lesson that applies a quick fix and an
// intention in a language's sample; a language gives the sample and the texts to look for.
package training.learn.lesson.general

import training.dsl.LessonContext
import training.dsl.LessonSample
import training.learn.course.KLesson

abstract class ContextActionsLesson : KLesson("context.actions", "Context actions") {
  abstract val sample: LessonSample
  abstract val warningQuickFix: String
  abstract val warningPossibleArea: String
  abstract val intentionText: String
  abstract val intentionCaret: String
  abstract val intentionPossibleArea: String

  override val lessonContent: LessonContext.() -> Unit = {}
}
