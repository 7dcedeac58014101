// Stand-in for the host platform's features-trainer LearningUiManager: what the learning panel shows.
package training.ui

object LearningUiManager {
  /** True while the panel shows the list of modules (not a lesson). */
  @Volatile
  var showsModulesView: Boolean = true
    private set

  fun showLessonView() {
    showsModulesView = false
  }

  fun resetModulesView() {
    showsModulesView = true
  }
}
