// Stand-in for the host platform's SimpleErrorData: a message of a hotfix group.
package com.intellij.ide.errorTreeView;

public class SimpleErrorData {
}
