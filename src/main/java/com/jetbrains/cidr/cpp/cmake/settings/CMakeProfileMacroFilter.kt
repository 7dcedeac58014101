package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.ide.macro.Macro
import com.jetbrains.cidr.cpp.cmake.CMakeProfileMacro

import java.util.function.Predicate

/**
 *
 * A filter that would accept only CMake Profile Macros
 *
 */
object CMakeProfileMacroFilter : Predicate<Macro> {
    /**
     * Subclasses of CMakeProfileMacro also pass, since this is an is check.
     */
    override fun test(macro: Macro): Boolean = macro is CMakeProfileMacro
}
