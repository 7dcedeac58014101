// Stand-in for the host platform's JsonObject: a JSON object node.
package com.intellij.json.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface JsonObject extends JsonContainer {
  @NotNull List<JsonProperty> getPropertyList();

  @Nullable JsonProperty findProperty(@NotNull String name);
}
