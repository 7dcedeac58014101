// Stand-in for the host platform's BasicCompletionLessonBase: the shared basic-completion lesson; a language gives
// its two samples and the items to type and complete.
package training.learn.lesson.general.completion

import training.dsl.LessonContext
import training.dsl.LessonSample
import training.learn.course.KLesson

abstract class BasicCompletionLessonBase : KLesson("Basic completion", "Basic completion") {
  abstract val sample1: LessonSample
  abstract val sample2: LessonSample
  abstract val item1StartToType: String
  abstract val item1CompletionPrefix: String
  abstract val item1CompletionSuffix: String
  abstract val item2Completion: String
  abstract val item2Inserted: String

  override val lessonContent: LessonContext.() -> Unit = {}
}
