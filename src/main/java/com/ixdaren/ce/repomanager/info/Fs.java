/*
 * Routes all repository file access through one object. Paths in "our format" are
 * repository-relative strings that start with "/". Each is resolved against repositoryPath after
 * dropping that slash, and results are turned back into that format. Every operation bumps a
 * counter that printStats reports. Two recursive helpers clean up: one removes generated files and
 * directories, the other removes directory trees that contain no files.
 */
package com.ixdaren.ce.repomanager.info;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * All file system operations go through this class, in order to reuse path logic and be able to report number of calls to file system
 */
public final class Fs {
  private final Path repositoryPath;

  private int existsUsed;
  private int readFiles;
  private int writeFiles;
  private int writeSkipped;
  private int deleteFiles;
  private int deleteDirs;
  private int listFiles;
  private int listDirs;

  public Fs(Path repositoryPath) {
    this.repositoryPath = repositoryPath;
  }

  private String ourFormatToResolve(String path) {
    // Path.resolve on an absolute string would return that path and ignore repositoryPath, so
    // "/type/a" is turned into "type/a" before resolving.
    return path.startsWith("/") ? path.substring(1) : path;
  }

  public String parentPath(String path) {
    return FilenameUtils.getFullPathNoEndSeparator(path);
  }

  public String fileName(String path) {
    return FilenameUtils.getName(path);
  }

  public String pathToOurFormat(Path pathIn) {
    Path path = pathIn.isAbsolute() ? pathIn : pathIn.toAbsolutePath();
    // Relativizes against the absolute repository root and converts separators; with the root at
    // /r, the path /r/type/a becomes "/type/a".
    return "/" + FilenameUtils.separatorsToUnix(repositoryPath.toAbsolutePath().relativize(path).toString());
  }

  public boolean exists(String path) {
    // exists and pathOf reject paths without the leading slash; the read, write and delete methods
    // do not check and only strip a slash if one is present.
    if (!path.startsWith("/")) {
      throw new IllegalArgumentException("Paths in our format should start with '/': " + path);
    }
    existsUsed++;
    return repositoryPath.resolve(ourFormatToResolve(path)).toAbsolutePath().toFile().exists();
  }

  public Path pathOf(String path) {
    if (!path.startsWith("/")) {
      throw new IllegalArgumentException("Paths in our format should start with '/': " + path);
    }
    return repositoryPath.resolve(ourFormatToResolve(path));
  }

  public String readFile(String path) throws IOException {
    readFiles++;
    return FileUtils.readFileToString(repositoryPath.resolve(ourFormatToResolve(path)).toFile(), StandardCharsets.UTF_8);
  }

  public void writeFile(String path, CharSequence content) throws IOException {
    writeFiles++;
    FileUtils.write(repositoryPath.resolve(ourFormatToResolve(path)).toFile(), content, StandardCharsets.UTF_8);
  }

  /**
   * A match costs one exists call and one read, and counts as a skipped write; the method returns
   * true only when the file was actually written.
   */
  public boolean writeFileIfDifferent(String path, CharSequence content) throws IOException {
    boolean doWrite = true;
    if (exists(path)) {
      String currentContent = readFile(path);
      if (content.toString().equals(currentContent)) {
        doWrite = false;
      }
    }
    if (doWrite) {
      writeFile(path, content);
      return true;
    } else {
      writeSkipped++;
      return false;
    }
  }

  public void deleteFile(String path) throws IOException {
    deleteFiles++;
    FileUtils.delete(repositoryPath.resolve(ourFormatToResolve(path)).toFile());
  }

  public void deleteDir(String path) throws IOException {
    deleteDirs++;
    FileUtils.deleteDirectory(repositoryPath.resolve(ourFormatToResolve(path)).toFile());
  }

  public String relativePath(String baseDirectory, String path) {
    if (path.startsWith("/")) {
      // An our-format path is returned as is; a relative one is joined to the base, so "/type/foo"
      // with "bar.yaml" gives "/type/foo/bar.yaml", and "../x" gives "/type/x".
      return path;
    } else {
      return FilenameUtils.separatorsToUnix(FilenameUtils.concat(baseDirectory, path));
    }
  }

  public List<String> listFiles(String path) throws IOException {
    if (path == null) {
      throw new IllegalArgumentException("listFiles: Null path parameter");
    }
    listFiles++;
    try (Stream<Path> stream = Files.list(repositoryPath.resolve(ourFormatToResolve(path)).toAbsolutePath())) {
      // Regular files only, returned in our format; Files.list gives no defined order.
      return stream
          .filter(Files::isRegularFile)
          .map(this::pathToOurFormat)
          .collect(Collectors.toList());
    }
  }

  public List<String> listDirs(String path) throws IOException {
    if (path == null) {
      throw new IllegalArgumentException("listDirs: Null path parameter");
    }
    listDirs++;
    try (Stream<Path> stream = Files.list(repositoryPath.resolve(ourFormatToResolve(path)).toAbsolutePath())) {
      return stream
          .filter(Files::isDirectory)
          .map(this::pathToOurFormat)
          .filter(p -> !Paths.HIDDEN_PATHS.contains(p))
          .collect(Collectors.toList());
    }
  }

  /** Cascade delete all generated files and dirs */
  public void deleteGeneratedDirsAndFiles(String path) throws IOException {
    // A missing path is a no-op rather than an error.
    if (!exists(path)) {
      return;
    }

    List<String> files = listFiles(path);
    for (String file : files) {
      for (String generatedFileSuffix : Paths.GENERATED_FILE_SUFFIXES) {
        if (file.endsWith(generatedFileSuffix)) {
          deleteFile(file);
          // The break deletes a file only once even if it matches several suffixes.
          break;
        }
      }
    }

    for (String dir : listDirs(path)) {
      // Generated directories are matched by their last name segment at any depth and are removed
      // whole without descending; all other directories are searched recursively.
      if (Paths.GENERATED_DIR_NAMES.contains(fileName(dir))) {
        deleteDir(dir);
      } else {
        deleteGeneratedDirsAndFiles(dir);
      }
    }
  }

  /** Cascade delete all empty folders. Returns true if the current directory was deleted */
  public boolean deleteEmptyDirs(String path) throws IOException {
    if (!exists(path)) {
      return false;
    }

    List<String> dirs = listDirs(path);
    boolean allDeleted = true;
    for (String dir : dirs) {
      // Compound &= always evaluates the right-hand side, so every subdirectory is visited even
      // after one of them has been kept.
      allDeleted &= deleteEmptyDirs(dir);
    }

    // Files are listed only after the subdirectories are handled, so the decision reflects their
    // removal. The starting directory itself is deleted when it ends up with no files.
    List<String> files = listFiles(path);
    if (files.isEmpty() && allDeleted) {
      deleteDir(path);
      return true;
    } else {
      return false;
    }
  }

  public void printStats() {
    System.out.println("File system stats:");

    // Each counter is printed only when it is nonzero; writes and skipped writes share one line.
    if (existsUsed > 0) {
      System.out.println("- exists: " + existsUsed);
    }

    if (readFiles > 0) {
      System.out.println("- readFiles: " + readFiles);
    }

    if (listFiles > 0) {
      System.out.println("- listFiles: " + listFiles);
    }
    if (listDirs > 0) {
      System.out.println("- listDirs: " + listDirs);
    }

    if (writeFiles > 0 || writeSkipped > 0) {
      System.out.println("- writeFiles: " + writeFiles + " skipped " + writeSkipped);
    }

    if (deleteFiles > 0) {
      System.out.println("- deleteFiles: " + deleteFiles);
    }

    if (deleteDirs > 0) {
      System.out.println("- deleteDirs: " + deleteDirs);
    }
  }
}
