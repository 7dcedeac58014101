// Stand-in for the host platform's features-trainer AbstractLangSupport: what a language gives the learning
// course (its sample project, scratch file and SDK checks).
package training.lang

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import training.dsl.LessonContext
import training.learn.course.KLesson
import training.project.ReadMeCreator

/** What the features trainer asks of a language. */
interface LangSupport {
  val primaryLanguage: String

  /** Where the Learn tool window stands for the language's lessons. */
  val toolWindowAnchor: com.intellij.openapi.wm.ToolWindowAnchor get() = com.intellij.openapi.wm.ToolWindowAnchor.LEFT

  /** The feedback an onboarding lesson prepared for the language, sent when the user agrees. */
  var onboardingFeedbackData: training.util.OnboardingFeedbackData?
}

abstract class AbstractLangSupport : LangSupport {
  abstract override val primaryLanguage: String
  override var onboardingFeedbackData: training.util.OnboardingFeedbackData? = null
  open val defaultProductName: String? = null
  open val scratchFileName: String = "Learning"
  open val contentRootDirectoryName: String = "LearningProject"
  open val projectResourcePath: String = ""
  open val sampleFilePath: String? = null
  open val langCourseFeedback: String? = null
  open val readMeCreator: ReadMeCreator? = null

  /** Whether lessons run in the user's own projects rather than in the learning project. */
  open val useUserProjects: Boolean = false

  open val sdkConfigurationTasks: LessonContext.(lesson: KLesson) -> Unit = {}

  open fun checkSdk(sdk: Sdk?, project: Project) {}

  open fun isSdkConfigured(project: Project): Boolean = true

  open fun getSdkForProject(project: Project, selectedSdk: Sdk?): Sdk? = null

  open fun applyToProjectAfterConfigure(): (Project) -> Unit = {}
}
