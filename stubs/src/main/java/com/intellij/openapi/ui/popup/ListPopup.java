// Stand-in for the host platform's ListPopup: a popup listing actions or values.
package com.intellij.openapi.ui.popup;

public interface ListPopup extends JBPopup {
}
