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
