// Stand-in for the host platform's WrapType: when a formatting block may be wrapped.
package com.intellij.formatting;

public enum WrapType { NONE, NORMAL, ALWAYS, CHOP_DOWN_IF_LONG }
