// Stand-in for the C/C++ language engine's OCLoopStatement: a for, while or do loop with its parentheses and body.
package com.jetbrains.cidr.lang.psi;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.Nullable;

public interface OCLoopStatement extends OCStatement {
  @Nullable ASTNode getLParenth();

  @Nullable ASTNode getRParenth();

  @Nullable OCStatement getBody();
}
