/*
 * Returns true only when the previous task's UI is an editor component whose full text equals the
 * given name; any other component yields false.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import com.intellij.openapi.editor.impl.EditorComponentImpl
import training.dsl.TaskRuntimeContext

class NewFunctionNameStateCheck(private val newFunctionName: String) : (TaskRuntimeContext) -> Boolean {
    override fun invoke(stateCheck: TaskRuntimeContext): Boolean {
      return (stateCheck.previous.ui as? EditorComponentImpl)?.text == newFunctionName
    }
  }
