// Stand-in for the host platform's KeepPopupOnPerform: whether a popup stays open after an item is performed.
package com.intellij.openapi.actionSystem;

public enum KeepPopupOnPerform {
  Never, Always, IfRequested, IfPreferred
}
