/*
 * Holds one repository file as raw text. The constructor reads it through the Repo and stores its
 * MD5 hash from RepoFile.md5Hash, with no parsing step. Equality and hashing use the path and the
 * full content.
 */
package com.ixdaren.ce.repomanager.info.file;

import com.ixdaren.ce.repomanager.info.AnyInfo;
import com.ixdaren.ce.repomanager.info.Repo;

import java.io.IOException;
import java.util.Objects;

public final class MdFile implements RepoFile {

    private final AnyInfo owner;
    private final String path;
    private final String content;
    private final String md5Hash;

    public MdFile(final Repo repo, final AnyInfo owner, final String path) throws IOException {
        this.owner = owner;
        this.path = path;
        try {
            this.content = repo.readAndRegisterFile(path, owner);
            this.md5Hash = RepoFile.md5Hash(this.content);
        } catch (IOException e) {
            // Unlike the JSON and YAML wrappers, this message appends the owner object itself, so
            // the text comes from the owner's toString rather than from its path.
            throw new IOException("Can't read content of " + path + " for " + owner, e);
        }
    }

    @Override
    public AnyInfo getOwner() {
        return this.owner;
    }

    @Override
    public String getPath() {
        return this.path;
    }

    @Override
    public String getContent() {
        return this.content;
    }

    @Override
    public String getMd5Hash() {
        return this.md5Hash;
    }

    // conventional methods
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MdFile)) return false;
        MdFile mdFile = (MdFile) o;
        // Identical text at the same path is enough for equality. The owner and the stored hash
        // are not compared.
        return Objects.equals(this.getPath(), mdFile.getPath()) && Objects.equals(this.getContent(), mdFile.getContent());
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getPath(), this.getContent());
    }
}
