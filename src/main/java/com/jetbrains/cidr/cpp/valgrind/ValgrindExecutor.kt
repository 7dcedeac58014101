/*
 * Defines the executor for Valgrind runs, known by one fixed id.
 */
package com.jetbrains.cidr.cpp.valgrind

import com.intellij.execution.Executor
import com.intellij.execution.ExecutorRegistry
import com.intellij.icons.AllIcons
import javax.swing.Icon

/** The executor that runs a C/C++ configuration under Valgrind memcheck. */
class ValgrindExecutor : Executor() {
  override fun getId(): String = EXECUTOR_ID

  override fun getIcon(): Icon = AllIcons.Actions.StartMemoryProfile

  companion object {
    const val EXECUTOR_ID: String = "Valgrind"

    /**
     * Looks the shared instance up by EXECUTOR_ID; the cast throws if no ValgrindExecutor is
     * registered under that id.
     */
    @JvmStatic
    fun getExecutorInstance(): ValgrindExecutor = ExecutorRegistry.getInstance().getExecutorById(EXECUTOR_ID) as ValgrindExecutor
  }
}
