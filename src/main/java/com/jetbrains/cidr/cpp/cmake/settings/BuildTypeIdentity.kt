/*
 * Maps each build type string to itself, unchanged.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import java.util.function.Function

object BuildTypeIdentity : Function<String, String> {
    override fun apply(buildType: String): String {
        return buildType
    }
}
