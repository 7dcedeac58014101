// Stand-in for the host platform's EventResult: the outcome of a finished build event.
package com.intellij.build.events;

public interface EventResult {
}
