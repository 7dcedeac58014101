// Stand-in for the host platform's HotfixData: a group of messages that share a fix.
package com.intellij.ide.errorTreeView;

public class HotfixData {
}
