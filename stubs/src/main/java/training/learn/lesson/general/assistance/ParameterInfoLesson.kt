// Stand-in for the host platform's ParameterInfoLesson: the shared lesson that shows a call's parameter info on a
// language's sample; a language gives the sample and the help page.
package training.learn.lesson.general.assistance

import training.dsl.LessonContext
import training.dsl.LessonSample
import training.learn.course.KLesson

open class ParameterInfoLesson(val sample: LessonSample, val helpUrl: String) : KLesson("CodeAssistance.ParameterInfo", "Parameter info") {
  override val lessonContent: LessonContext.() -> Unit = {
    prepareSample(sample)
    actionTask("ParameterInfo") { "Press ${action(it)} to see the parameters of the call." }
  }
}
