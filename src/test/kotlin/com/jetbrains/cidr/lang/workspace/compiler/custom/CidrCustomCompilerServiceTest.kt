/*
 * Checks CidrCustomCompilerService's default, set and loaded state, and how the custom compiler
 * kind's switch builder writes macros.
 */
package com.jetbrains.cidr.lang.workspace.compiler.custom

import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CidrCustomCompilerServiceTest {
  @Test
  fun parametersGoToTheSavedStateAndComeBackFromALoadedOne() {
    val service = CidrCustomCompilerService()
    assertFalse(service.isEnabled())
    assertEquals("", service.getCustomDefinitionPath())

    // setParameters writes straight into the state object, which the next lines read directly.
    service.setParameters(true, "/opt/compilers.yaml")
    assertTrue(service.state.isEnabled)
    assertEquals("/opt/compilers.yaml", service.state.definitionsFile)

    // Loading a fresh CidrCustomCompilerState replaces the earlier parameters, so the defaults
    // come back: disabled and an empty path.
    service.loadState(CidrCustomCompilerState())
    assertFalse(service.isEnabled())
    assertEquals("", service.getCustomDefinitionPath())
  }

  @Test
  fun `a macro given an empty value is defined empty by the custom kind's switches`() {
    val switches = CidrCustomCompilerKind.getSwitchBuilder(CidrSwitchBuilder())
      .withMacro("EMPTY", "").withMacro("LEVEL", "2").withMacro("FLAG").buildRaw()
    // A macro with an empty value keeps its "=", unlike FLAG, which was given no value at all.
    assertEquals(listOf("-DEMPTY=", "-DLEVEL=2", "-DFLAG"), switches)
  }
}
