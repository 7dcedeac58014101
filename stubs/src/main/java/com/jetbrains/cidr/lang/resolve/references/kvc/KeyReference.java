// Stand-in for the C/C++ language engine's KeyReference: a key-value coding key in a string (valueForKey:@"name") and the class it is looked up in.
package com.jetbrains.cidr.lang.resolve.references.kvc;

import com.intellij.psi.PsiReference;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface KeyReference extends PsiReference {
  /** The property or method the key names; null when it names none. */
  @Nullable OCSymbol resolveToSymbol();

  /** The class the key is looked up in. */
  @NotNull Receiver getReceiverClass();

  @NotNull String getKey();

  /** A reference to the receiver's class. */
  interface Receiver {
    @Nullable OCSymbol resolveToSymbol();
  }
}
