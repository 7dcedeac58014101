/*
 * Names the four build and clean steps and maps each to a scheme command type whose integer code
 * callers can read.
 */
package com.jetbrains.cidr.execution.build

enum class XcodeBuildAction(private val schemeCommandType: JBSchemeCommandType) {
  BUILD_FOR_LAUNCH(JBSchemeCommandType.LAUNCH),
  BUILD_FOR_TEST(JBSchemeCommandType.TEST),
  CLEAN_FOR_LAUNCH(JBSchemeCommandType.LAUNCH),
  CLEAN_FOR_TEST(JBSchemeCommandType.TEST);

  val isClean
    get() = this == CLEAN_FOR_LAUNCH || this == CLEAN_FOR_TEST
  val isBuild
    get() = this == BUILD_FOR_LAUNCH || this == BUILD_FOR_TEST

  /**
   * For example, CLEAN_FOR_TEST maps to TEST and yields 1.
   */
  fun jbSchemeCommandTypeIntValue() = schemeCommandType.intValue

  /**
   * The integer codes are given explicitly, so reordering constants does not change them.
   */
  private enum class JBSchemeCommandType(intValue: Int) {
    LAUNCH(0), TEST(1), PROFILE(2), ARCHIVE(3), ANALYZE(4), LAUNCH_FOR_PGO(5), TEST_FOR_PGO(6);

    val intValue: Int = intValue
  }
}
