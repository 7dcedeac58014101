/*
 * Wraps the header search path entries as one entity value.
 */
package com.jetbrains.cidr.lang.workspace.model

data class OCHeaderSearchPathsValue(
    val paths: List<OCHeaderSearchPathValue>
)
