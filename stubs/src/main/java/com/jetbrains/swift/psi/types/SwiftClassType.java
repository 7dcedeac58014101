// Stand-in for the Swift language engine's SwiftClassType: a named class, struct or enum type.
package com.jetbrains.swift.psi.types;

import com.jetbrains.swift.symbols.SwiftSymbol;
import org.jetbrains.annotations.Nullable;

public interface SwiftClassType extends SwiftType {
  @Nullable com.jetbrains.swift.symbols.SwiftTypeSymbol resolveToSymbol();
}
