// Stand-in for the C/C++ language engine's OCSendMessageExpression: an Objective-C message send.
package com.jetbrains.cidr.lang.psi;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface OCSendMessageExpression extends OCExpression {
  @NotNull List<OCMessageArgument> getArguments();
}
