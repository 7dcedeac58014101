// Stand-in for the host features trainer's LearningUiUtil: finds the components of the IDE frame that a lesson points at.
package training.ui

import com.intellij.openapi.project.Project
import java.awt.Component

object LearningUiUtil {
  /** The showing component of [componentClass] that [finder] accepts; there is no frame here, so none. */
  fun <T : Component> findComponentOrNull(project: Project, componentClass: Class<T>, finder: (T) -> Boolean): T? = null
}

/** The setting that records that the onboarding feedback was offered for the language. */
fun getFeedbackProposedPropertyName(langSupport: training.lang.LangSupport): String =
  "ift.${langSupport.primaryLanguage.lowercase()}.onboarding.feedback.proposed"

/** Whether onboarding feedback is collected; it is not where no feedback service is reached. */
fun shouldCollectFeedbackResults(): Boolean = false
