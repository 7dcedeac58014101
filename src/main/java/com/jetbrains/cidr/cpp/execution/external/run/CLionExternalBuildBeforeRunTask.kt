package com.jetbrains.cidr.cpp.execution.external.run

import com.intellij.execution.BeforeRunTask
import com.intellij.openapi.util.Key

/** The id of the before-run step that builds the external target of a run configuration. */
internal val ID: Key<BeforeRunTask<*>> = Key.create("CLionExternalBuildBeforeRunTask")

/** Builds the external target of the run configuration before it runs; on when made. */
class CLionExternalBuildBeforeRunTask : BeforeRunTask<BeforeRunTask<*>>(ID) {
  init {
    isEnabled = true
  }
}
