/*
 * Checks that the cache-clearing recovery action refuses a project whose CMake workspace was never
 * set up: canBeApplied is false, and perform returns a future that completed exceptionally.
 */
package com.jetbrains.cidr.cpp.cmake.actions

import com.intellij.ide.actions.cache.ProjectRecoveryScope
import com.intellij.idea.openProject
import com.intellij.idea.startApplication
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ClearCMakeCacheRecoveryActionTest {
  @Test
  fun uninitializedWorkspaceIsNotRecovered(@TempDir dir: Path) {
    startApplication(emptyList())
    val scope = ProjectRecoveryScope(openProject(dir))
    val action = ClearCMakeCacheRecoveryAction()
    assertFalse(action.canBeApplied(scope))
    assertTrue(action.perform(scope).isCompletedExceptionally)
  }
}
