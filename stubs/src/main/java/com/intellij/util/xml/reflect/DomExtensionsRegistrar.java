// Stand-in for the host platform's DomExtensionsRegistrar: where a DOM extender adds children of given types.
package com.intellij.util.xml.reflect;

import com.intellij.util.xml.XmlName;
import org.jetbrains.annotations.NotNull;

import java.lang.reflect.Type;

public interface DomExtensionsRegistrar {
  void registerCollectionChildrenExtension(@NotNull XmlName name, @NotNull Type type);

  void registerFixedNumberChildExtension(@NotNull XmlName name, @NotNull Type type);
}
