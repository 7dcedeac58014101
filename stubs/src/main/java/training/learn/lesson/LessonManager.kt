// Stand-in for the host platform's features-trainer LessonManager: the lesson running in the learning panel.
package training.learn.lesson

class LessonManager {
  /** The id of the lesson running, null when none is. */
  var currentLessonId: String? = null
    private set

  fun startLesson(id: String) {
    currentLessonId = id
  }

  fun stopLesson() {
    currentLessonId = null
  }

  companion object {
    private val INSTANCE = LessonManager()

    @JvmStatic
    fun getInstance(): LessonManager = INSTANCE
  }
}
