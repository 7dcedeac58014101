// Stand-in for the C/C++ language engine's OCMacroRange: the part of the tree a macro call expands to.
package com.jetbrains.cidr.lang.parser;

import com.jetbrains.cidr.lang.psi.OCMacroCall;
import org.jetbrains.annotations.NotNull;

public class OCMacroRange {
  private final OCMacroCall myMacroCall;

  public OCMacroRange(@NotNull OCMacroCall macroCall) {
    myMacroCall = macroCall;
  }

  public @NotNull OCMacroCall getMacroCall() {
    return myMacroCall;
  }
}
