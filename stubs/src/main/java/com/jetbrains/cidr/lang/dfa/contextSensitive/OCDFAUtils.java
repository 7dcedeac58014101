// Stand-in for the language-engine side of the DFA utilities (OCDFAUtils): enum constants are evaluated by the
// C/C++ symbol tables, which are not here, so no field is found.
package com.jetbrains.cidr.lang.dfa.contextSensitive;

import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.types.OCStructType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OCDFAUtils {
  private OCDFAUtils() {
  }

  /** The enum constant of the type with the given value; none without symbol tables. */
  public static @Nullable OCSymbol getEnumField(@NotNull OCStructType type, int value, @NotNull PsiFile file) {
    return null;
  }
}
