// Stand-in for the host platform's TitledHandler: a handler that names the action it performs.
package com.intellij.ide;

public interface TitledHandler {
  String getActionTitle();
}
