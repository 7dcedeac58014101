// Stand-in for the host platform's converter of debug profiles stored in the 2026.2 XML form into settings trees.
package com.intellij.cidr.debugger.profiles;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CidrDebugProfileConverter262 {
  /** The id of the profile type whose old settings this converter reads. */
  @NotNull String getDebugProfileType();

  @NotNull ConversionResult convert(@Nullable Element oldSettings);

  abstract class ConversionResult {
    private ConversionResult() {
    }

    public static final class Success extends ConversionResult {
      private final @NotNull SettingsValue.MapValue myValue;

      public Success(@NotNull SettingsValue.MapValue value) {
        myValue = value;
      }

      public @NotNull SettingsValue.MapValue getValue() {
        return myValue;
      }
    }

    public static final class Failure extends ConversionResult {
      private final @NotNull String myMessage;

      public Failure(@NotNull String message) {
        myMessage = message;
      }

      public @NotNull String getMessage() {
        return myMessage;
      }
    }
  }
}
