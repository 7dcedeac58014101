// Stand-in for the host features trainer's LearningUiUtil: finds the components of the IDE frame that a lesson points at.
package training.ui

import com.intellij.openapi.project.Project
import java.awt.Component

object LearningUiUtil {
  /** The showing component of [componentClass] that [finder] accepts; there is no frame here, so none. */
  fun <T : Component> findComponentOrNull(project: Project, componentClass: Class<T>, finder: (T) -> Boolean): T? = null
}
