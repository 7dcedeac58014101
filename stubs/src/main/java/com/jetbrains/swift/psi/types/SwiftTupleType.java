// Stand-in for the Swift language engine's SwiftTupleType: a tuple type, such as a parameter list.
package com.jetbrains.swift.psi.types;

import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface SwiftTupleType extends SwiftType {
  List<? extends Item> getItems();

  interface Item {
    @Nullable String getExternalName();

    @Nullable String getInternalName();

    SwiftType getSwiftType();
  }
}
