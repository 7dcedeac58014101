// Stand-in for the host platform's Balloon: a popup hint bubble; here only its placement positions.
package com.intellij.openapi.ui.popup;

public interface Balloon {
  enum Position { below, above, atLeft, atRight }
}
