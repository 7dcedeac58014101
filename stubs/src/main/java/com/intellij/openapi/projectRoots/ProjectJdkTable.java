// Stand-in for the host platform's ProjectJdkTable: the SDKs configured in the IDE.
package com.intellij.openapi.projectRoots;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectJdkTable {
  private static final ProjectJdkTable INSTANCE = new ProjectJdkTable();
  private final List<Sdk> mySdks = new CopyOnWriteArrayList<>();

  public static @NotNull ProjectJdkTable getInstance() {
    return INSTANCE;
  }

  public void addJdk(@NotNull Sdk sdk) {
    mySdks.add(sdk);
  }

  public void removeJdk(@NotNull Sdk sdk) {
    mySdks.remove(sdk);
  }

  public @NotNull List<Sdk> getAllJdks() {
    return List.copyOf(mySdks);
  }

  /** The SDK of that name and kind. */
  public @Nullable Sdk findJdk(@NotNull String name, @NotNull String type) {
    for (Sdk each : mySdks) {
      SdkTypeId sdkType = each.getSdkType();
      if (each.getName().equals(name) && sdkType != null && sdkType.getName().equals(type)) return each;
    }
    return null;
  }

  /** The SDKs of that kind. */
  public @NotNull List<Sdk> getSdksOfType(@NotNull SdkTypeId type) {
    return mySdks.stream().filter(each -> type.equals(each.getSdkType())).toList();
  }
}
