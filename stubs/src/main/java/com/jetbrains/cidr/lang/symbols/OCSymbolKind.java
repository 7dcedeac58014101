// Stand-in for the C/C++ language engine's OCSymbolKind: the kinds of symbols the callers name.
package com.jetbrains.cidr.lang.symbols;

public enum OCSymbolKind {
  NAMESPACE,
  STRUCT,
  ENUM,
  UNION,
  ENUM_CONST,
  FUNCTION_DECLARATION,
  FUNCTION_PREDECLARATION,
  GLOBAL_VARIABLE,
  GLOBAL_VARIABLE_PREDECLARATION,
  TYPEDEF,
  LOCAL_VARIABLE,
  MACRO,
  CPP_CONSTRUCTOR_DECLARATION,
  STRUCT_FIELD,
  INSTANCE_VARIABLE,
  METHOD,
  PARAMETER,
  KEYWORD,
  FILE,
  FOLDER,
  TEMPLATE_TYPE_PARAMETER,
  UNKNOWN;

  /** The kind of a declaration of such a symbol. */
  public @org.jetbrains.annotations.NotNull OCSymbolKind toDeclarationKind() {
    return this;
  }
}
