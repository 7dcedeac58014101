// Stand-in for the host platform's features-trainer LearningUiHighlightingManager: the highlights lessons put on UI parts.
package training.ui

import java.awt.Component

object LearningUiHighlightingManager {
  private val highlighted = mutableListOf<Component>()

  val highlightingComponents: List<Component> get() = highlighted.toList()

  fun highlightComponent(component: Component) {
    highlighted.add(component)
  }

  fun clearHighlights() {
    highlighted.clear()
  }
}
