package com.ixdaren.ce.repomanager.info;

/** Thrown when a directory does not have the files expected for its type. */
public class DirException extends RuntimeException {
  private final String path;

  public DirException(String path, Class<? extends AnyInfo> infoClass) {
    // Only the simple class name is used, e.g. "Directory /a is not a FolderInfo directory".
    super("Directory " + path + " is not a " + infoClass.getSimpleName() + " directory");
    this.path = path;
  }
}
