/*
 * Test helpers that turn a null value or an unexpected CMake version into a failed or skipped
 * JUnit test.
 */
package com.jetbrains.cidr.cpp.assertions

import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.cidr.cpp.CPPTestUtil
import com.jetbrains.cidr.cpp.toolchains.CMakeExecutableTool
import org.assertj.core.api.Assertions
import org.junit.Assume
import org.junit.AssumptionViolatedException

fun <T : Any> T?.assertNotNull(description: String? = null): T {
  Assertions.assertThat(this).apply {
    description?.let { describedAs(it) }
    isNotNull()
  }
  return this!!
}

/**
 * Unlike assertNotNull, a null receiver skips the test instead of failing it.
 */
fun <T : Any> T?.assumeNotNull(messageIfNull: String? = null): T =
  this ?: throw AssumptionViolatedException(messageIfNull)

@RequiresBackgroundThread
fun assumeLatestCMake() {
  val version = CPPTestUtil.getTestCMakeParsedVersion()
  // Only major and minor are passed, so the patch part of the test CMake version never decides
  // whether the test is skipped.
  Assume.assumeTrue("CMake $version != ${CMakeExecutableTool.BUNDLED_VERSION}: not latest CMake",
                    CMakeExecutableTool.BUNDLED_VERSION.`is`(version.major, version.minor))
}
