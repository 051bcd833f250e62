/*
 * Meant for Files.walkFileTree, this visitor deletes each file as it is visited and each directory
 * after its contents are gone. Any delete failure ends the walk with that exception.
 */
package com.calteren.ro3.artbootstrap;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

// Deletes a directory tree: files first, then each directory once it is empty.
final class DeletingVisitor extends SimpleFileVisitor<Path> {
  @Override
  public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
    Files.delete(file);
    return FileVisitResult.CONTINUE;
  }

  @Override
  public FileVisitResult postVisitDirectory(Path dir, IOException error) throws IOException {
    // If listing the directory failed, the error is rethrown rather than attempting to delete a
    // directory that may still hold files.
    if (error != null) {
      throw error;
    }
    Files.delete(dir);
    return FileVisitResult.CONTINUE;
  }
}
