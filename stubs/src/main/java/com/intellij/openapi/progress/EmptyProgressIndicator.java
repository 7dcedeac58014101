// Stand-in for the host platform's EmptyProgressIndicator.
package com.intellij.openapi.progress;

import com.intellij.openapi.progress.util.AbstractProgressIndicatorBase;

public class EmptyProgressIndicator extends AbstractProgressIndicatorBase {
}
