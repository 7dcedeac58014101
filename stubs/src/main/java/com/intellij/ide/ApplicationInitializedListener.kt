// Stand-in for the host platform's ApplicationInitializedListener: runs once the application is initialized.
package com.intellij.ide

import kotlinx.coroutines.CoroutineScope

interface ApplicationInitializedListener {
  suspend fun execute(asyncScope: CoroutineScope) {
    componentsInitialized()
  }

  /** The older, blocking form of [execute]. */
  fun componentsInitialized() {
  }
}
