/*
 * Wraps a list of define strings as one entity value.
 */
package com.jetbrains.cidr.lang.workspace.model

data class OCDefinesValue(
    val defines: List<String>
)
