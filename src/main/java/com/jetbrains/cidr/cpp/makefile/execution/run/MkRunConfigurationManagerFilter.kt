package com.jetbrains.cidr.cpp.makefile.execution.run

import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildTarget
import java.util.function.Predicate

/**
 * Decides which make targets get a run configuration of their own.
 */
internal abstract class MkRunConfigurationManagerFilter : Predicate<MakefileBuildTarget>
