/*
 * Test-only store of module error messages kept as user data on the Project. registerError appends
 * a message, and forceCheckModules prints and logs the stored text, then clears it. checkModules
 * does the same unless disable is in effect.
 */
package com.jetbrains.cidr.lang.modulemap.resolve

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.jetbrains.cidr.lang.OCLog
import org.jetbrains.annotations.TestOnly

@TestOnly
internal object AppCodeModuleErrorsTestChecker {
  private val key: Key<String> = Key.create<String>("AppCodeReportErrorsUserDataKey")

  /**
   * Volatile, so a change made on one thread is seen by checks on others.
   */
  @Volatile
  private var isDisabled = false

  fun checkModules(project: Project) {
    if (isDisabled) return
    forceCheckModules(project)
  }

  fun forceCheckModules(project: Project) {
    val data = project.getUserData(key)
    if (data != null) {
      // Cleared before reporting, so each batch of errors is reported once.
      project.putUserData(key, null)
      System.err.println(data)
      OCLog.LOG.error("Some Xcode modules were missing in prebuilt caches")
    }
  }

  fun registerError(project: Project, errorMessage: String) {
    val previousError = project.getUserData(key)
    val newError = if (previousError != null) {
      // Messages are joined with a dashed separator line.
      previousError + "\n-------------------------------------------------\n" + errorMessage
    }
    else {
      errorMessage
    }
    project.putUserData(key, newError)
  }

  fun disable(testRootDisposable: Disposable) {
    isDisabled = true
    // The check is enabled again when the test's root disposable is disposed.
    Disposer.register(testRootDisposable) {
      isDisabled = false
    }
  }
}
