package com.jetbrains.cidr.project.workspace

import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment

/**
 * A workspace whose tools run in environments (one per build profile or toolchain it uses).
 */
interface WorkspaceWithEnvironment {
  val environment: List<CidrToolEnvironment>
}
