// Stand-in for the host platform's features-trainer utilities: looking actions up by id.
@file:JvmName("UtilsKt")
package training.util

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction

fun getActionById(actionId: String): AnAction =
  ActionManager.getInstance().getAction(actionId) ?: error("No action with id $actionId")
