// Stand-in for the host platform's QuickPopupsLesson: the shared lesson that shows the quick documentation and
// definition popups on a language's sample; a language gives the sample and the help page.
package training.learn.lesson.general.assistance

import training.dsl.LessonContext
import training.dsl.LessonSample
import training.learn.course.KLesson

open class QuickPopupsLesson(val sample: LessonSample, val helpUrl: String) : KLesson("CodeAssistance.QuickPopups", "Quick popups") {
  override val lessonContent: LessonContext.() -> Unit = {}
}
