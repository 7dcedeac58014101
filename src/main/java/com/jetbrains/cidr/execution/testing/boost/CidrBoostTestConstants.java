/*
 * String constants shared by the Boost Test support: the separator that joins test patterns on a
 * run command line, a header name, and the names of the Boost macros that declare a test suite or
 * test case.
 */
package com.jetbrains.cidr.execution.testing.boost;

import com.intellij.util.containers.ContainerUtil;

import java.util.Set;

import org.jetbrains.annotations.NonNls;

public final class CidrBoostTestConstants {

  @NonNls
  public final static String COMMAND_LINE_PATTERN_SEPARATOR = ":"; //$NON-NLS-1$
  @NonNls
  public static final String BOOST_HEADER_NAME = "unit_test.hpp"; //$NON-NLS-1$

  /**
   * CidrBoostTestFramework.extractTest passes this set to getTestObjectFromTestHolder as the names
   * of macros that hold tests.
   */
  @NonNls
  public static final Set<String> BOOST_TEST_MACRO_NAMES = ContainerUtil.immutableSet(
    "BOOST_FIXTURE_TEST_SUITE",  //$NON-NLS-1$
    "BOOST_FIXTURE_TEST_CASE", //$NON-NLS-1$
    "BOOST_FIXTURE_TEST_CASE_TEMPLATE", //$NON-NLS-1$
    "BOOST_CLASS_TEST_CASE", //$NON-NLS-1$
    "BOOST_AUTO_TEST_SUITE", //$NON-NLS-1$
    "BOOST_AUTO_TEST_CASE", //$NON-NLS-1$
    "BOOST_DATA_TEST_CASE", //$NON-NLS-1$
    "BOOST_DATA_TEST_CASE_F", //$NON-NLS-1$
    "BOOST_DATA_TEST_CASE_WITH_PARAMS", //$NON-NLS-1$
    "BOOST_DATA_TEST_CASE_NO_PARAMS", //$NON-NLS-1$
    "BOOST_AUTO_TEST_CASE_TEMPLATE", //$NON-NLS-1$
    "BOOST_DATA_TEST_CASE_IMPL" //$NON-NLS-1$
  );
}
