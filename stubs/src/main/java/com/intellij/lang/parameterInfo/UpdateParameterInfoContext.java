// Stand-in for the host platform's UpdateParameterInfoContext: a shown parameter-info popup as the caret moves.
package com.intellij.lang.parameterInfo;

public interface UpdateParameterInfoContext extends ParameterInfoContext {
  Object[] getObjectsToView();

  void setCurrentParameter(int index);

  void removeHint();
}
