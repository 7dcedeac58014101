// Stand-in for the C/C++ language engine's OCCompilerFeaturesHelper: language features of the compiler in use.
package com.jetbrains.cidr.lang.workspace.compiler;

public final class OCCompilerFeaturesHelper {
  private OCCompilerFeaturesHelper() {
  }

  /** Whether instance variables may be declared in @implementation blocks (the modern Objective-C runtime, clang 2.0 on). */
  public static boolean supportsIvarsInImplementation() {
    return true;
  }
}
