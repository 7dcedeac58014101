// Stand-in for the host platform's JBPopupListener: told when a popup opens and closes.
package com.intellij.openapi.ui.popup;

public interface JBPopupListener {
}
