// Stand-in for the Swift language engine's SwiftFunctionDomainType: the parameters of a function type.
package com.jetbrains.swift.psi.types;

import com.jetbrains.swift.codeinsight.resolve.SwiftSymbolResult;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface SwiftFunctionDomainType extends SwiftTupleType {
  @Override
  @NotNull List<ParameterItem> getItems();

  interface ParameterItem extends SwiftTupleType.Item {
    /** The parameter's declaration. */
    @NotNull SwiftSymbolResult<?> getResolveResult();
  }
}
