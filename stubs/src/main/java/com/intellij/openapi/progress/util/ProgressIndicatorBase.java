// Stand-in for the host platform's ProgressIndicatorBase.
package com.intellij.openapi.progress.util;

public class ProgressIndicatorBase extends AbstractProgressIndicatorExBase {
}
