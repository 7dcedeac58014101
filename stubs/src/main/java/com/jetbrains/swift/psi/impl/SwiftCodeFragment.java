// Stand-in for the Swift language engine's SwiftCodeFragment: a piece of Swift code not in any file.
package com.jetbrains.swift.psi.impl;

import org.jetbrains.annotations.NotNull;

public interface SwiftCodeFragment {
  @NotNull String getText();
}
