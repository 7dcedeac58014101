package com.jetbrains.cidr.meson.execution.build

/**
 * The base of the runners that compile a profile, the whole project or one target, in its build directory.
 */
abstract class MesonAbstractBuildProjectTaskRunner<T : MesonBuildConfiguration>(buildConfiguration: T) :
  MesonAbstractProjectTaskRunner<T>(buildConfiguration)
