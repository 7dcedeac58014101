// Stand-in for the host platform's build SkippedResultImpl: a build event that was skipped or cancelled.
package com.intellij.build.events.impl;

import com.intellij.build.events.EventResult;

public class SkippedResultImpl implements EventResult {
}
