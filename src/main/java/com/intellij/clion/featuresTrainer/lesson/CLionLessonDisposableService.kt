package com.intellij.clion.featuresTrainer.lesson

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service

/**
 * The project-level parent of what the lessons register: disposed with the project, so waiters a
 * lesson leaves behind go with it.
 */
@Service(Service.Level.PROJECT)
internal class CLionLessonDisposableService : Disposable {
  override fun dispose() {
  }
}
