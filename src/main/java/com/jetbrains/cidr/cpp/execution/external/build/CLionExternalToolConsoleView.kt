/*
 * Builds console views that add caller-chosen data-key values to each UI data snapshot; the vararg
 * factory turns its pairs into a map for the map factory, which subclasses the console.
 */
package com.jetbrains.cidr.cpp.execution.external.build

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope

/**
 * With duplicate keys, toMap keeps the last pair's value.
 */
fun CLionExternalToolConsoleView(
  project: Project,
  searchScope: GlobalSearchScope,
  viewer: Boolean,
  usePredefinedMessageFilter: Boolean,
  vararg customMappings: Pair<DataKey<*>, Any?>
): ConsoleView = CLionExternalToolConsoleView(
  project,
  searchScope,
  viewer,
  usePredefinedMessageFilter,
  customMappings.toMap()
)

fun CLionExternalToolConsoleView(
  project: Project,
  searchScope: GlobalSearchScope,
  viewer: Boolean,
  usePredefinedMessageFilter: Boolean,
  customMappings: Map<DataKey<*>, Any?>
): ConsoleView = object : CLionExternalToolConsoleView(project, searchScope, viewer, usePredefinedMessageFilter) {
  override fun uiDataSnapshot(sink: DataSink) {
    super.uiDataSnapshot(sink)
    // Custom entries are written after the base entries, and the unchecked cast lets a value of
    // any type go into the sink.
    customMappings.forEach { k, v -> sink[k as DataKey<Any>] = v }
  }
}
