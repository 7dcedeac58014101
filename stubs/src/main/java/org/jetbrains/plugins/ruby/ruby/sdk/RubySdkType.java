// Stand-in for the Ruby plugin's RubySdkType: the SDK type of Ruby interpreters.
package org.jetbrains.plugins.ruby.ruby.sdk;

import org.jetbrains.annotations.NotNull;

public final class RubySdkType implements com.intellij.openapi.projectRoots.SdkTypeId {
  private static final RubySdkType INSTANCE = new RubySdkType();

  public static @NotNull RubySdkType getInstance() {
    return INSTANCE;
  }

  @Override
  public @NotNull String getName() {
    return "RUBY_SDK";
  }

  /** Any kind of that name is the Ruby kind (an SDK read back from settings names its kind only). */
  @Override
  public boolean equals(Object o) {
    return o instanceof com.intellij.openapi.projectRoots.SdkTypeId && ((com.intellij.openapi.projectRoots.SdkTypeId)o).getName().equals(getName());
  }

  @Override
  public int hashCode() {
    return getName().hashCode();
  }
}
