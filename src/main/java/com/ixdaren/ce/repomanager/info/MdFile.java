/*
 * Holds one Markdown file of a repository: its path, owning info object and raw text, read once in
 * the constructor with no parsed form.
 */
package com.ixdaren.ce.repomanager.info;

import java.io.IOException;
import java.util.Objects;

public final class MdFile {
    private final AnyInfo owner;
    private final String path;
    private final String content;

    public MdFile(Repo repo, AnyInfo owner, String path) {
        this.owner = owner;
        this.path = path;
        // The checked IOException is wrapped in a RuntimeException naming path and owner, so this
        // constructor needs no throws clause.
        try {
            this.content = repo.readAndRegisterFile(path, owner);
        } catch (IOException e) {
            throw new RuntimeException("Can't read content of " + path + " for " + owner, e);
        }
    }

    public AnyInfo getOwner() {
        return owner;
    }

    public String getPath() {
        return path;
    }

    public String getContent() {
        return content;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MdFile)) return false;
        MdFile mdFile = (MdFile) o;
        // Owner is ignored, so two files with the same path and identical text are equal even if
        // they belong to different info objects.
        return Objects.equals(getPath(), mdFile.getPath()) &&
                Objects.equals(getContent(), mdFile.getContent());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getPath(), getContent());
    }

}
