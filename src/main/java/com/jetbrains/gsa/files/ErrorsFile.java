package com.jetbrains.gsa.files;

/**
 * A report of errors: it is appended to the file, never replacing earlier reports.
 */
public class ErrorsFile extends File {
  private final String errors;

  public ErrorsFile(String path, String errors) {
    super(path);
    this.errors = errors;
  }

  @Override
  public void collect() {
  }

  @Override
  protected String text() {
    return errors;
  }
}
