/*
 * Returns true when the editor component's text contains "get", because the replacement changes
 * the string only if that substring occurs.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import com.intellij.openapi.editor.impl.EditorComponentImpl
import java.awt.Component
import training.dsl.TaskRuntimeContext

class CLionExtractLessonLessonContent16InvokeComponent : Function2<TaskRuntimeContext, Component, Boolean> {
  override fun invoke(explicitComponentDetection: TaskRuntimeContext, component: Component): Boolean {
    // Casting fails for any component that is not an EditorComponentImpl.
    return (component as EditorComponentImpl).text.let { it.replace("get", "") != it }
  }
}
