// Stand-in for the host platform's build SuccessResultImpl: a build event that finished successfully.
package com.intellij.build.events.impl;

import com.intellij.build.events.EventResult;

public class SuccessResultImpl implements EventResult {
}
