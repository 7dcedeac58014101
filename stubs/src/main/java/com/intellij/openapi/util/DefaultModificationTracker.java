// Stand-in for the host platform's DefaultModificationTracker: a counter raised by hand.
package com.intellij.openapi.util;

public class DefaultModificationTracker extends SimpleModificationTracker {
}
