/*
 * Declares the application service that creates OCUnit console properties for a configuration,
 * executor and target.
 */
package com.jetbrains.cidr.execution.testing.xctest

import com.intellij.execution.ExecutionTarget
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.application.ApplicationManager

interface OCUnitConsolePropertiesProvider {
  fun createProperties(config: RunConfiguration, executor: Executor, target: ExecutionTarget): OCUnitConsoleProperties

  companion object {
    /**
     * Each call asks the application's service container for the implementation bound to this
     * interface.
     */
    fun getInstance(): OCUnitConsolePropertiesProvider =
      ApplicationManager.getApplication().getService(OCUnitConsolePropertiesProvider::class.java)
  }
}
