// Stand-in for the Swift language engine's OCSwiftTranslateResult: an Objective-C declaration a Swift one translates to.
package com.jetbrains.swift.symbols.swiftoc;

import org.jetbrains.annotations.NotNull;

public interface OCSwiftTranslateResult {
  @NotNull String getName();
}
