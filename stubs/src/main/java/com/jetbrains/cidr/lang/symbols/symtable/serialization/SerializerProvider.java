// Stand-in for the C/C++ language engine's SerializerProvider: contributes serializers of symbols to the symbol
// table cache; its class and version enter the cache version.
package com.jetbrains.cidr.lang.symbols.symtable.serialization;

import com.intellij.openapi.extensions.ExtensionPointName;

public interface SerializerProvider {
  ExtensionPointName<SerializerProvider> EP_NAME = ExtensionPointName.create("cidr.lang.symbolSerializerProvider");

  int getVersion();
}
