// Stand-in for the host platform's features-trainer lessons and courses: a lesson's id, name, content and
// hooks, and the modules a course groups them in.
package training.learn.course

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowAnchor
import training.lang.LangSupport
import training.dsl.LessonContext
import training.util.LessonEndInfo

enum class LessonType { SCRATCH, SINGLE_EDITOR, PROJECT, USER_PROJECT }

class LessonProperties(val canStartInDumbMode: Boolean = false, val openFileAtStart: Boolean = true,
                       val showLearnToolwindowAtStart: Boolean = true, val availableSince: String? = null)

abstract class Lesson(val id: String, val name: String) {
  open val languageId: String? = null
  open val lessonType: LessonType = LessonType.SCRATCH
  open val sampleFilePath: String? = null
  open val properties: LessonProperties = LessonProperties()
  open val helpLinks: Map<String, String> get() = emptyMap()
  open val testScriptProperties: Any? = null

  /** Runs before the lesson starts. */
  open fun prepare(project: Project) {}

  /** Runs when the lesson ends. */
  open fun onLessonEnd(project: Project, lessonEndInfo: LessonEndInfo) {}

  /** The module the lesson belongs to, set when a course adds it. */
  lateinit var module: IftModule
}

abstract class KLesson(id: String, name: String) : Lesson(id, name) {
  abstract val lessonContent: LessonContext.() -> Unit
}

/** A group of lessons of a course. */
abstract class IftModule(val id: String, val name: String, val description: String, val primaryLanguage: LangSupport?,
                         val moduleType: LessonType, initLessons: () -> List<KLesson>) {
  val lessons: List<KLesson> by lazy { initLessons().onEach { it.module = this } }

  /** The file the module's lessons open, if they share one. */
  open val sampleFilePath: String? = null

  /** Where the Learn tool window goes while the module's lessons run. */
  open fun preferredLearnWindowAnchor(project: Project): ToolWindowAnchor = ToolWindowAnchor.LEFT
}

class LearningModule(id: String, name: String, description: String, primaryLanguage: LangSupport?, moduleType: LessonType,
                     initLessons: () -> List<KLesson>) : IftModule(id, name, description, primaryLanguage, moduleType, initLessons)

/** A course: the modules of lessons for one language. */
abstract class LearningCourseBase(val langSupportId: String) {
  /** The language support registered (training.ift.language.extension) for the course's language. */
  val langSupport: LangSupport by lazy {
    val entry = PluginDescriptorLoader.loaded().extensions().firstOrNull {
      it.extensionPoint() == "training.ift.language.extension" && it.attributes()["language"] == langSupportId
    } ?: error("No language support registered for $langSupportId")
    ExtensionsAreaImpl.getInstance().createExtension(entry) as LangSupport
  }

  abstract fun modules(): Collection<IftModule>

  /** The tips shown after each lesson, by lesson id. */
  open val lessonIdToTipsMap: Map<String, List<String>> get() = emptyMap()
}
