// Stand-in for the Ruby plugin's RubyCommandLine: the command line of a Ruby run.
package org.jetbrains.plugins.ruby.ruby.run;

import com.intellij.execution.configurations.GeneralCommandLine;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public class RubyCommandLine extends GeneralCommandLine {
  private final boolean myAllocatePty;

  public RubyCommandLine(@NotNull List<String> command, boolean allocatePty) {
    super(command);
    myAllocatePty = allocatePty;
  }

  public boolean isAllocatePty() {
    return myAllocatePty;
  }
}
