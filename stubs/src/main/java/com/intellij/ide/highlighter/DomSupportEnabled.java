// Stand-in for the host platform's DomSupportEnabled: marks file types whose XML the DOM models may read.
package com.intellij.ide.highlighter;

public interface DomSupportEnabled {
}
