package com.jetbrains.cidr.lang.symbols

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service

/**
 * Owns the project's [DisposableIcon]s: they are registered under it, so they are emptied when the project closes
 * and this service is disposed.
 */
@Service(Service.Level.PROJECT)
class IconDisposeService : Disposable {
  override fun dispose() = Unit
}
