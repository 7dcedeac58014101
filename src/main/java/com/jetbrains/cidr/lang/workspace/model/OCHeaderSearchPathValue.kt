/*
 * One header search path string paired with an integer flags value.
 */
package com.jetbrains.cidr.lang.workspace.model

data class OCHeaderSearchPathValue(
    val path: String,
    val flags: Int
)
