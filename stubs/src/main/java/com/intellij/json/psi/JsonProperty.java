// Stand-in for the host platform's JsonProperty: a "name": value pair of a JSON object.
package com.intellij.json.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JsonProperty extends JsonElement {
  @NotNull String getName();

  @Nullable JsonValue getValue();
}
