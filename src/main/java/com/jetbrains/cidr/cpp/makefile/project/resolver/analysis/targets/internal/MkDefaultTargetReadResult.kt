/*
 * Collects the targets, implicit targets, variables and errors of one read in mutable collections,
 * which the read result interface exposes as read-only lists and a map.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.internal

import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkErrorHandler
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakeTargetInternal
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetReadResult

/**
 * A read result filled while make's output is read; it also collects the errors.
 */
internal class MkDefaultTargetReadResult : MkTargetReadResult, MkErrorHandler {
  override val targets = mutableListOf<MkMakeTargetInternal>()

  override val implicitTargets = mutableListOf<MkMakeTargetInternal>()

  /**
   * Keeps insertion order; setting a name again replaces its value but keeps its first position,
   * so CC=gcc then CC=clang leaves one CC entry with clang.
   */
  override val variables = linkedMapOf<String, String>()

  /**
   * Only the error list is synchronized, so addError may be called from more than one thread.
   */
  override val errors: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

  fun addTarget(target: MkMakeTargetInternal) {
    targets += target
  }

  fun addImplicitTarget(target: MkMakeTargetInternal) {
    implicitTargets += target
  }

  fun addVariable(name: String, value: String) {
    variables[name] = value
  }

  override fun addError(error: String) {
    errors += error
  }
}
