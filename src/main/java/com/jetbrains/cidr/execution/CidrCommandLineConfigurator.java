/*
 * Copies the values of one CidrProgramParameters onto a GeneralCommandLine the caller has already
 * made, in a single configureCommandLine call before the process starts; the project sits in a
 * protected field that this class does not read.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * Puts a program's run parameters on its command line: the working directory, the program
 * arguments and the environment (with or without the parent environment).
 */
public class CidrCommandLineConfigurator {
  @NotNull protected final Project myProject;
  @NotNull protected final CidrProgramParameters myParameters;

  public CidrCommandLineConfigurator(@NotNull Project project, @NotNull CidrProgramParameters parameters) {
    myProject = project;
    myParameters = parameters;
  }

  public void configureCommandLine(@NotNull GeneralCommandLine cl) throws ExecutionException {
    String workingDirectory = myParameters.getWorkingDirectory();
    // A null or empty directory leaves the command line's work directory as it was.
    if (workingDirectory != null && !workingDirectory.isEmpty()) {
      cl.withWorkDirectory(workingDirectory);
    }
    // These go after any parameters already on the command line.
    cl.addParameters(myParameters.getProgramParametersList());
    cl.withEnvironment(myParameters.getEnv());
    // With NONE the process gets only the variables set here; CONSOLE also hands on the parent's
    // environment.
    cl.withParentEnvironmentType(myParameters.isPassParentEnvs()
                                 ? GeneralCommandLine.ParentEnvironmentType.CONSOLE
                                 : GeneralCommandLine.ParentEnvironmentType.NONE);
  }
}
