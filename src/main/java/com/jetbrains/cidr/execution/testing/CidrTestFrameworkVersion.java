package com.jetbrains.cidr.execution.testing;

/**
 * Whether a file can use a test framework: NOT_AVAILABLE when the framework's macros are not
 * imported into it.
 */
public enum CidrTestFrameworkVersion {
  NOT_AVAILABLE,
  DEFAULT
}
