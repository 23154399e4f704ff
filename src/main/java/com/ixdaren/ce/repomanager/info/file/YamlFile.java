/*
 * Wraps one repository file whose text is turned into an object of the given class. The
 * constructor reads and hashes the text, then passes it with the path to repo.deserialize; the
 * class itself does no format-specific parsing. The results are kept in final fields, and equality
 * rests on the path and the parsed object.
 */
package com.ixdaren.ce.repomanager.info.file;

import com.ixdaren.ce.repomanager.info.AnyInfo;
import com.ixdaren.ce.repomanager.info.Repo;

import java.io.IOException;
import java.util.Objects;

public final class YamlFile<T> implements RepoFile {

    private final AnyInfo owner;
    private final String path;
    private final String content;
    private final String md5Hash;
    private final T pojo;

    public YamlFile(Repo repo, AnyInfo owner, String path, Class<T> pojoClass) throws IOException {
        this.owner = owner;
        this.path = path;
        try {
            // Reading and hashing share one try block, so either failure is rethrown with the path
            // and the owner's path in the message. An exception from deserialize below passes
            // through unwrapped.
            this.content = repo.readAndRegisterFile(path, owner);
            this.md5Hash = RepoFile.md5Hash(this.content);
        } catch (IOException e) {
            throw new IOException("Can't read content of " + path + " for " + owner.getPath(), e);
        }
        this.pojo = repo.deserialize(this.content, pojoClass, path);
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

    public T getPojo() {
        return this.pojo;
    }

    // conventional methods
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof YamlFile)) return false;
        YamlFile<?> yamlFile = (YamlFile<?>) o;
        // Equality depends on T's own equals. If T does not override it, two loads of the same
        // file compare unequal.
        return Objects.equals(this.getPath(), yamlFile.getPath()) && Objects.equals(this.getPojo(), yamlFile.getPojo());
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getPath(), this.getPojo());
    }
}
