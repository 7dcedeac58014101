/*
 * Holds coroutine helpers for compile-database workspace changes, mainly committing a modifiable
 * workspace model.
 */
package com.jetbrains.cidr.cpp.cmake.compdb

import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.util.Disposer
import com.jetbrains.cidr.external.system.model.ExternalModule
import com.jetbrains.cidr.external.system.model.impl.ExternalModuleBuilder
import com.jetbrains.cidr.lang.workspace.OCWorkspace

/**
 * Applies builderAction to a fresh ExternalModuleBuilder, then invokes the builder to produce the
 * module.
 */
private inline fun buildExternalModule(builderAction: ExternalModuleBuilder.() -> Unit): ExternalModule = ExternalModuleBuilder().also(builderAction).invoke()

// A model whose commit fails is disposed; the failure itself is not propagated.
internal suspend fun commitModel(model: OCWorkspace.ModifiableModel) {
  runCatching {
    // The commit runs inside a write action on the EDT, so the caller suspends until it finishes.
    edtWriteAction { model.commit() }
  }.onFailure {
    Disposer.dispose(model)
  }
}
