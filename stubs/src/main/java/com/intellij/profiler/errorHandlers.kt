// Stand-in for the host profiler's error handling of an attach: the failure is logged.
package com.intellij.profiler

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import org.jetbrains.concurrency.Promise

private val LOG = Logger.getInstance("#com.intellij.profiler")

fun <T> Promise<T>.installErrorHandlers(project: Project): Promise<T> =
  onError { LOG.warn("Profiler failed in project ${project.name}: ${it.message}", it) }
