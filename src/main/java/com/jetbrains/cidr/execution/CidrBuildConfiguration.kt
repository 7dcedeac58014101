package com.jetbrains.cidr.execution

import com.intellij.openapi.roots.ProjectModelBuildableElement

/**
 * One way of building a [CidrBuildTarget].
 */
interface CidrBuildConfiguration : ProjectModelBuildableElement {
  val name: String
}
