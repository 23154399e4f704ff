/*
 * Holds one JSON file of a repository: its path, the info object it belongs to, its raw text and
 * that text deserialized into an object of type T. The constructor reads and deserializes once,
 * and the getters return the stored values.
 */
package com.ixdaren.ce.repomanager.info;

import java.io.IOException;
import java.util.Objects;

public final class JsonFile<T> {
    private final AnyInfo owner;
    private final String path;
    private final String content;
    private final T pojo;

    public JsonFile(Repo repo, AnyInfo owner, String path, Class<T> pojoClass) throws IOException {
        this.owner = owner;
        this.path = path;
        // The text must be read before it can be deserialized, and an IOException from the read
        // leaves the constructor as is.
        this.content = repo.readAndRegisterFile(path, owner);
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
        if (!(o instanceof JsonFile)) return false;
        JsonFile<?> jsonFile = (JsonFile<?>) o;
        // Owner and raw text are left out, so two files with the same path compare equal when
        // their pojos are equal, whatever their text.
        return Objects.equals(getPath(), jsonFile.getPath()) &&
                Objects.equals(pojo, jsonFile.pojo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getPath(), pojo);
    }

}
