/*
 * Holds one YAML file of a repository: its path, owning info object, raw text and that text
 * deserialized into type T. Reading and deserializing both happen in the constructor, and the
 * getters return the stored values.
 */
package com.ixdaren.ce.repomanager.info;

import java.io.IOException;
import java.util.Objects;

public final class YamlFile<T> {
    private final AnyInfo owner;
    private final String path;
    private final String content;
    private final T pojo;

    public YamlFile(Repo repo, AnyInfo owner, String path, Class<T> pojoClass) throws IOException {
        this.owner = owner;
        this.path = path;
        // Only the read is caught here: its IOException is rethrown with the file path and the
        // owner's path added. Failures from deserialize below are not wrapped by this block.
        try {
            this.content = repo.readAndRegisterFile(path, owner);
        } catch (IOException e) {
            throw new IOException("Can't read content of " + path + " for " + owner.getPath(), e);
        }
        this.pojo = repo.deserialize(content, pojoClass, path);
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

    public T getPojo() {
        return pojo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof YamlFile)) return false;
        YamlFile<?> yamlFile = (YamlFile<?>) o;
        // Equality, like the hash below, uses path and pojo only, so owner and raw text do not
        // count.
        return Objects.equals(getPath(), yamlFile.getPath()) &&
                Objects.equals(getPojo(), yamlFile.getPojo());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getPath(), getPojo());
    }

}
