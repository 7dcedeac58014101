/*
 * Checks ShowRemoteHostsInfoAction.test against the local host with three checks. The first
 * succeeds, the second returns false and the third throws. Each check must log one line tagged OK,
 * FAILED or ERROR.
 */
package com.jetbrains.cidr.cpp.actions

import com.jetbrains.cidr.system.LocalHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ShowRemoteHostsInfoActionTest {
  @Test
  fun reportsEachCheckWithItsOutcome() {
    val action = ShowRemoteHostsInfoAction()
    val log = StringBuilder()

    assertTrue(action.test(log, LocalHost.INSTANCE, "test connection") { true })
    assertFalse(action.test(log, LocalHost.INSTANCE, "tar") { false })
    // A check that throws is logged as ERROR, with the exception's class and message after an
    // arrow, and returns false.
    assertFalse(action.test(log, LocalHost.INSTANCE, "remote FS") { error("no file system") }, "a check that throws counts as failed")

    // Blank lines are dropped, so only the three report lines are indexed.
    val lines = log.lines().filter { it.isNotBlank() }
    assertEquals("\t[OK] test connection", lines[0])
    assertEquals("\t[FAILED] tar", lines[1])
    assertTrue(lines[2].startsWith("\t[ERROR] remote FS  ==>  java.lang.IllegalStateException: no file system"), lines[2])
  }
}
