// Stand-in for the host platform's ProjectJdkImpl: an SDK with a name, a kind and a home path, kept in XML.
package com.intellij.openapi.projectRoots.impl;

import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkModificator;
import com.intellij.openapi.projectRoots.SdkTypeId;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike the host, getSdkModificator always throws, and readExternal sets a kind that carries only
 * the name it read (equal to any SdkTypeId of that name) rather than the registered SDK type.
 */
public class ProjectJdkImpl implements Sdk {
  private String myName;
  private SdkTypeId mySdkType;
  private String myHomePath;

  public ProjectJdkImpl(@Nullable String name, @Nullable SdkTypeId sdkType) {
    myName = name;
    mySdkType = sdkType;
  }

  @Override
  public @NotNull String getName() {
    return myName != null ? myName : "";
  }

  @Override
  public @Nullable String getHomePath() {
    return myHomePath;
  }

  public void setHomePath(@Nullable String homePath) {
    myHomePath = homePath;
  }

  @Override
  public @Nullable SdkTypeId getSdkType() {
    return mySdkType;
  }

  @Override
  public @NotNull SdkModificator getSdkModificator() {
    throw new UnsupportedOperationException("SDKs are not modified here");
  }

  public void writeExternal(@NotNull Element element) {
    element.setAttribute("name", getName());
    if (mySdkType != null) element.setAttribute("type", mySdkType.getName());
    if (myHomePath != null) element.setAttribute("homePath", myHomePath);
  }

  /** Reads back what writeExternal wrote; the kind is the one of that name. */
  public void readExternal(@NotNull Element element) {
    myName = element.getAttributeValue("name");
    myHomePath = element.getAttributeValue("homePath");
    String typeName = element.getAttributeValue("type");
    mySdkType = typeName == null ? null : new NamedSdkType(typeName);
  }

  private record NamedSdkType(@NotNull String name) implements SdkTypeId {
    @Override
    public @NotNull String getName() {
      return name;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof SdkTypeId && ((SdkTypeId)o).getName().equals(name);
    }

    @Override
    public int hashCode() {
      return name.hashCode();
    }
  }
}
