// Stand-in for the C/C++ language engine's OCClassSymbol: an Objective-C class or category.
package com.jetbrains.cidr.lang.symbols.objc;

import com.jetbrains.cidr.lang.symbols.OCSymbol;
import org.jetbrains.annotations.Nullable;

public interface OCClassSymbol extends OCSymbol {
  @Nullable String getCategoryName();
}
