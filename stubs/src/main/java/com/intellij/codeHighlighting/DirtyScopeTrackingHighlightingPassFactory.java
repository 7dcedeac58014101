// Stand-in for the host platform's DirtyScopeTrackingHighlightingPassFactory: a pass factory whose pass id tracks changed ranges.
package com.intellij.codeHighlighting;

public interface DirtyScopeTrackingHighlightingPassFactory extends TextEditorHighlightingPassFactory {
  int getPassId();
}
