// Stand-in for the host platform's JsonArray: a JSON array node.
package com.intellij.json.psi;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface JsonArray extends JsonContainer {
  @NotNull List<JsonValue> getValueList();
}
