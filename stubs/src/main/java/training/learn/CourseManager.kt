// Stand-in for the host platform's features-trainer CourseManager: the learning courses the plugins register and the
// lesson that is open; opening a lesson here only records it.
package training.learn

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import training.learn.course.IftModule
import training.learn.course.Lesson
import training.learn.course.LearningCourseBase
import training.statistic.LessonStartingWay

class CourseManager {
  /** The lesson opened last and how it was started. */
  var openedLesson: Pair<Lesson, LessonStartingWay>? = null
    private set

  /** The common (language-independent) courses registered under training.ift.learning.commonCourse. */
  val commonCourses: List<LearningCourseBase>
    get() = ExtensionPointName.create<LearningCourseBase>("training.ift.learning.commonCourse").extensionList

  fun findCommonCourseById(id: String): LearningCourseBase? = commonCourses.firstOrNull { it.langSupportId == id }

  /** The modules of the common course with the id, none when no such course is registered. */
  fun findCommonModules(courseId: String): Collection<IftModule> = findCommonCourseById(courseId)?.modules() ?: emptyList()

  fun openLesson(project: Project, lesson: Lesson?, startingWay: LessonStartingWay) {
    openedLesson = lesson?.let { it to startingWay }
  }

  companion object {
    @JvmField
    val instance: CourseManager = CourseManager()

    fun getInstance(): CourseManager = instance
  }
}
