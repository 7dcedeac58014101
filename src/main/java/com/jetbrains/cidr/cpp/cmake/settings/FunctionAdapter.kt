/*
 * Wraps a Kotlin lambda as an IntelliJ Function, passing each call through unchanged.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.util.Function

internal class FunctionAdapter(private val function: (Any?) -> Any?) : Function<Any?, Any?> {
    override fun `fun`(p0: Any?): Any? = function(p0)
}
