package com.jetbrains.cidr.meson.project.resolver

import com.jetbrains.cidr.toolchains.EnvironmentProblems

/**
 * The toolchain environment for a Meson reload could not be set up; the problems say why.
 */
class MesonEnvironmentProblemException(val environmentProblems: EnvironmentProblems) :
  MesonResolverException(environmentProblems.problems.joinToString("\n") { it.message })
