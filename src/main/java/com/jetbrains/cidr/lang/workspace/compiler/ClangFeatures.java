package com.jetbrains.cidr.lang.workspace.compiler;

import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

/**
 * Clang diagnostics the IDE switches on or off, by their "-W" names.
 */
public final class ClangFeatures {
  private ClangFeatures() {
  }

  /**
   * One clang warning, named as in "-W&lt;name&gt;".
   */
  public static final class Warning {
    @NotNull private final String myName;

    public Warning(@NotNull String name) {
      myName = name;
    }

    @NotNull
    public String getName() {
      return myName;
    }

    /**
     * The switch turning this warning on, as an error when asked.
     */
    @NotNull
    public List<String> getEnabledOnlyThis(boolean asError) {
      return Collections.singletonList((asError ? "-Werror=" : "-W") + myName);
    }

    @NotNull
    public List<String> getDisabledOnlyThis() {
      return Collections.singletonList("-Wno-" + myName);
    }

    @Override
    public String toString() {
      return myName;
    }
  }

  public static final class Warnings {
    private Warnings() {
    }

    public static final Warning UNUSED_WARIABLE = new Warning("unused-variable");
    public static final Warning SHADOW = new Warning("shadow");
    public static final Warning IMPLICIT_FUNCTION_DECLARATION = new Warning("implicit-function-declaration");
  }
}
