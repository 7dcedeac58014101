/*
 * Wraps an ordered list of mapped include entries as one value.
 */
package com.jetbrains.cidr.lang.workspace.model

data class OCMappedIncludesValue(
  val includes: List<OCMappedIncludeValue>
)
