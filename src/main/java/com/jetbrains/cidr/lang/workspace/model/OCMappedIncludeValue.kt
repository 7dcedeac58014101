/*
 * Holds one mapped include as a name paired with a url string.
 */
package com.jetbrains.cidr.lang.workspace.model

data class OCMappedIncludeValue(
  val name: String,
  val url: String
)
