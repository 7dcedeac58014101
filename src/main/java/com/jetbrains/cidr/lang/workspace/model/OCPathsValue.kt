/*
 * Wraps a list of path strings as a single value.
 */
package com.jetbrains.cidr.lang.workspace.model

data class OCPathsValue(
  val paths: List<String>
)
