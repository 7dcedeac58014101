/*
 * A project task context built around a DataContext. At construction it wraps that context once,
 * putting in the selected editor's file when the context has a project but no file. Its data
 * property then layers the two CLionKeys values over the wrapped context, keyed by their string
 * names. Everything else is read from the original context.
 */
package com.jetbrains.cidr.cpp.execution.external.build.runners

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.Key
import com.intellij.task.ProjectTaskContext
import com.intellij.tools.HackyDataContext
import com.jetbrains.cidr.cpp.CLionKeys

class CLionExternalProjectTaskContext(dataContext: DataContext, sessionId: Any? = null, runConfiguration: RunConfiguration? = null)
  : ProjectTaskContext(sessionId, runConfiguration) {
  /**
   * Computed once, so the editor selection is captured when the context is created and not when
   * data is read.
   */
  private val wrappedData = fromDataContext(dataContext)

  /**
   * Rebuilt on every read, so each key is paired by its toString() name with whatever get(key)
   * returns at that moment, including values runners set after construction.
   */
  val data: DataContext
    get() = wrappedData.withCustomMappings(CLionKeys.CIDR_PATH_CONSOLE_FILTER_ENABLED, CLionKeys.CLION_TOOLCHAIN_NAME)

  private fun DataContext.withCustomMappings(vararg keys: Key<*>): DataContext {
    val customMappings = keys.map { key -> key.toString() to get(key) }.toTypedArray()
    return withCustomMappings(this, *customMappings)
  }

  private companion object {
    // Without a file in the context, the file of the selected editor is used
    private fun fromDataContext(dataContext: DataContext): DataContext {
      val project = dataContext.getData(CommonDataKeys.PROJECT)
      val contextFile = dataContext.getData(CommonDataKeys.VIRTUAL_FILE)
      // With no project, there is no editor to ask. When a file is already present, it is kept.
      return if (project == null || contextFile != null) {
        HackyDataContext(dataContext)
      }
      else {
        // Both selectedEditor and its file may be null; either case falls back to the unchanged
        // context.
        val editorFile = FileEditorManager.getInstance(project).selectedEditor?.file

        if (editorFile != null) {
          HackyDataContext(object : DataContext {
            override fun getData(dataId: String): Any? {
              // Only the VIRTUAL_FILE id is redirected to the editor file; every other id goes to
              // the original context.
              return if (dataId == CommonDataKeys.VIRTUAL_FILE.name) editorFile else dataContext.getData(dataId)
            }
          })
        }
        else {
          HackyDataContext(dataContext)
        }
      }
    }
  }
}

/** Answers the mapped ids with their values, and every other id through [dataContext]. */
private fun withCustomMappings(dataContext: DataContext, vararg mappings: Pair<String, Any?>): DataContext {
  val values = mappings.toMap()
  // Membership is tested with "in" and not by null, so a key mapped to null answers null. For
  // example, a null toolchain name hides any value the wrapped context has.
  return DataContext { dataId -> if (dataId in values) values[dataId] else dataContext.getData(dataId) }
}
