// Stand-in for the sourceglider data-flow engine's SymbolTable: the domain types of one run, by name.
package com.jetbrains.sourceglider.symtable;

import com.jetbrains.sourceglider.domains.DomainType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

public class SymbolTable {
  private final Map<String, DomainType> myDomainTypes = new LinkedHashMap<>();

  public void addDomainType(@NotNull DomainType type) {
    myDomainTypes.put(type.getName(), type);
  }

  public DomainType getDomainType(@NotNull String name) {
    return myDomainTypes.get(name);
  }
}
