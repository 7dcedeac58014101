package com.jetbrains.cidr.execution

/**
 * One way of building a [CidrBuildTarget].
 */
interface CidrBuildConfiguration {
  val name: String
}
