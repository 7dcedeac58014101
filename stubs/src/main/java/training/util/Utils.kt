// Stand-in for the host platform's features-trainer utilities: looking actions up by id.
@file:JvmName("UtilsKt")
package training.util

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction

fun getActionById(actionId: String): AnAction =
  ActionManager.getInstance().getAction(actionId) ?: error("No action with id $actionId")

/** Whether the value's text contains the given text. */
fun Any.isToStringContains(string: String): Boolean = this.toString().contains(string)

/** Whether the value's text contains the given text (the form that takes the value first). */
@JvmName("isToStringContainsOf")
fun isToStringContains(value: Any, string: String): Boolean = value.toString().contains(string)

/** The feedback page of a language's course; none outside a running IDE. */
fun getFeedbackLink(langSupport: training.lang.AbstractLangSupport, ownRegistry: Boolean): String? = null

/** Whether the project is the learning project of the language (the launcher opens no learning project). */
fun isLearningProject(project: com.intellij.openapi.project.Project, languageId: String): Boolean = false

/** Reads the resources lessons load (samples, texts) through the given class loader. */
object DataLoader {
  fun getResourceAsStream(pathFromResources: String, classLoader: ClassLoader): java.io.InputStream =
    classLoader.getResourceAsStream(pathFromResources) ?: error("No resource $pathFromResources")
}

/** A property that holds its value weakly, so it does not keep the value alive. */
class WeakReferenceDelegator<T>(value: T? = null) : kotlin.properties.ReadWriteProperty<Any?, T?> {
  private var reference = java.lang.ref.WeakReference(value)

  override fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>): T? = reference.get()

  override fun setValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>, value: T?) {
    reference = java.lang.ref.WeakReference(value)
  }
}

/** The feedback an onboarding lesson collects: its report id, the system data and the rows the user agrees to send. */
abstract class OnboardingFeedbackData(val reportTitle: String, val lessonEndInfo: LessonEndInfo) {
  abstract val feedbackReportId: String
  abstract val additionalFeedbackFormatVersion: Int
  abstract val addAdditionalSystemData: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit
  abstract val addRowsForUserAgreement: com.intellij.ui.dsl.builder.Panel.() -> Unit
  abstract fun feedbackHasBeenProposed()
}
