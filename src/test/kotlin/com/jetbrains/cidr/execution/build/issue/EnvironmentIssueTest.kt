/*
 * Checks that each fix of an environment problem becomes a quick fix whose id is a link target in
 * the issue description, that running the quick fix runs the fix's Runnable once, and that a
 * problem with no fixes gives no quick fixes.
 */
package com.jetbrains.cidr.execution.build.issue

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

class EnvironmentIssueTest {
  /**
   * Builds a dynamic proxy of interface T whose every method returns null.
   */
  private inline fun <reified T> none(): T = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, _, _ -> null } as T

  @Test
  fun eachFixIsAQuickFixOfItsLinkThatRunsTheFix() {
    var ran = 0
    val issue = EnvironmentIssue(EnvironmentProblems.Problem("No compiler", listOf(EnvironmentProblems.Fix("Open Toolchains", Runnable { ran++ }))))
    val fix = issue.quickFixes.single()
    assertTrue(issue.description.contains("href=\"${fix.id}\""))
    // get waits at most ten seconds for the quick fix's future, so ran is read only after the fix
    // has run.
    fix.runQuickFix(none<Project>(), none<DataContext>()).get(10, TimeUnit.SECONDS)
    assertEquals(1, ran)
    assertEquals(emptyList<Any>(), EnvironmentIssue(EnvironmentProblems.Problem("No compiler", emptyList())).quickFixes)
  }
}
