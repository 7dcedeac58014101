// Stand-in for the host platform's build Failure: one failure entry of a failed build step.
package com.intellij.build.events;

public interface Failure {
}
