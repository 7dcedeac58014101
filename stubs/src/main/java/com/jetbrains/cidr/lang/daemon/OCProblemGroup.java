// Stand-in for the C/C++ language engine's OCProblemGroup: the group of a reported problem and where it may be suppressed.
package com.jetbrains.cidr.lang.daemon;

import com.intellij.lang.annotation.ProblemGroup;
import com.intellij.openapi.util.TextRange;
import com.jetbrains.cidr.lang.psi.OCFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCProblemGroup implements ProblemGroup {
  private final @Nullable String myProblemName;
  private final @Nullable OCSuppressionGroup mySuppressionGroup;
  private final @NotNull OCFile myFile;
  private final @NotNull TextRange myRange;

  public OCProblemGroup(@Nullable String problemName, @Nullable OCSuppressionGroup suppressionGroup, @NotNull OCFile file, @NotNull TextRange range) {
    myProblemName = problemName;
    mySuppressionGroup = suppressionGroup;
    myFile = file;
    myRange = range;
  }

  @Override
  public @Nullable String getProblemName() {
    return myProblemName;
  }
}
