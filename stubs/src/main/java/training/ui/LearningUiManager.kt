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

  private val callbacks = mutableMapOf<Int, () -> Unit>()

  /** Keeps a callback that a link in a lesson text runs; its id goes into the link. */
  fun addCallback(callback: () -> Unit): Int {
    val id = callbacks.size + 1
    callbacks[id] = callback
    return id
  }
}
