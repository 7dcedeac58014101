// Stand-in for the host platform's JsonLiteral: a JSON literal (string, number, boolean, null).
package com.intellij.json.psi;

public interface JsonLiteral extends JsonValue {
  boolean isQuotedString();
}
