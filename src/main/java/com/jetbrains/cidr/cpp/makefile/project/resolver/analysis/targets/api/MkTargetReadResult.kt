package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api

/**
 * The targets and variables read from make's rule database, and the problems met.
 */
interface MkTargetReadResult {
  val targets: List<MkMakeTargetInternal>

  val implicitTargets: List<MkMakeTargetInternal>

  val variables: Map<String, String>

  val errors: List<String>
}

val MkTargetReadResult.isSuccessful: Boolean
  get() = errors.isEmpty()
