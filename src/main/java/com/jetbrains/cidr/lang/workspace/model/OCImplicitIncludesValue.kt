/*
 * Wraps a list of implicit include URL strings as one value.
 */
package com.jetbrains.cidr.lang.workspace.model

data class OCImplicitIncludesValue(
    val urls: List<String>
)
