// Stand-in for the host platform's IdeScriptException: a script engine failure.
package com.intellij.ide.script;

public class IdeScriptException extends Exception {
  public IdeScriptException(String message) {
    super(message);
  }

  public IdeScriptException(Throwable cause) {
    super(cause);
  }
}
