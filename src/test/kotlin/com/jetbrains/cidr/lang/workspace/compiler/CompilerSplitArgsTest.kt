/*
 * Checks CompilerSplitArgs.parse: with false, both quote kinds group and backslashes escape, so
 * C:\dir\f.c loses them; with true, only double quotes group, and plain backslashes are kept.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CompilerSplitArgsTest {
  @Test
  fun `quotes group and escapes keep, by the rules of the system`() {
    val switches = listOf("-I \"a b\" 'c d'", "-DX=\\\"1\\\"", "C:\\dir\\f.c")
    assertEquals(listOf("-I", "a b", "c d", "-DX=\"1\"", "C:dirf.c"), CompilerSplitArgs.parse(switches, false))
    assertEquals(listOf("-I", "a b", "'c", "d'", "-DX=\"1\"", "C:\\dir\\f.c"), CompilerSplitArgs.parse(switches, true))
  }
}
