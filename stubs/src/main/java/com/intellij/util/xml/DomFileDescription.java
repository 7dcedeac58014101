// Stand-in for the host platform's DomFileDescription: which XML files a DOM model covers and its root class.
package com.intellij.util.xml;

import com.intellij.openapi.module.Module;
import com.intellij.psi.xml.XmlFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DomFileDescription<T> {
  private final Class<T> myRootElementClass;
  private final String myRootTagName;

  public DomFileDescription(@NotNull Class<T> rootElementClass, @NotNull String rootTagName) {
    myRootElementClass = rootElementClass;
    myRootTagName = rootTagName;
  }

  public @NotNull Class<T> getRootElementClass() {
    return myRootElementClass;
  }

  public @NotNull String getRootTagName() {
    return myRootTagName;
  }

  public boolean isMyFile(@NotNull XmlFile file, @Nullable Module module) {
    return true;
  }
}
