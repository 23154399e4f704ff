/*
 * Jackson-mapped record of one test run. It holds the policy and logic strings, an execution time,
 * a list of Rows, snapshots of the files used, and a script string. Each Row carries a match flag
 * and Value pairs holding expected and actual text for status, condition index, condition text and
 * runtime error. FileSnapshot stores the same path, MD5 hash and content that a RepoFile exposes.
 * Every setter returns its own object, so results can be built in one chained expression.
 */
package com.ixdaren.ce.repomanager.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;

@JsonPropertyOrder({"policy", "logic", "executionTime", "rows", "usedFiles", "script"})
public final class TestResults {

    @JsonProperty("policy")
    private String policy;

    @JsonProperty("logic")
    private String logic;

    // Stored with its zone, so the serialized form keeps the offset it was recorded with.
    @JsonProperty("executionTime")
    private ZonedDateTime executionTime;

    // Both lists stay null until set; nothing here creates an empty list, so readers must
    // null-check them.
    @JsonProperty("rows")
    private List<Row> rows;

    @JsonProperty("usedFiles")
    private List<FileSnapshot> usedFiles;

    @JsonProperty("script")
    private String script;

    public String getPolicy() {
        return this.policy;
    }

    public TestResults setPolicy(String policy) {
        this.policy = policy;
        return this;
    }

    public String getLogic() {
        return this.logic;
    }

    public TestResults setLogic(String logic) {
        this.logic = logic;
        return this;
    }

    public ZonedDateTime getExecutionTime() {
        return this.executionTime;
    }

    public TestResults setExecutionTime(ZonedDateTime executionTime) {
        this.executionTime = executionTime;
        return this;
    }

    public List<Row> getRows() {
        return this.rows;
    }

    public TestResults setRows(List<Row> rows) {
        this.rows = rows;
        return this;
    }

    public List<FileSnapshot> getUsedFiles() {
        return this.usedFiles;
    }

    public TestResults setUsedFiles(List<FileSnapshot> usedFiles) {
        this.usedFiles = usedFiles;
        return this;
    }

    public String getScript() {
        return this.script;
    }

    public TestResults setScript(String script) {
        this.script = script;
        return this;
    }

    @JsonPropertyOrder({"id", "match", "status", "conditionIndex", "conditionText", "runtimeError"})
    public static final class Row {
        @JsonProperty("id")
        private String id;

        // Primitive boolean, so a row with this property missing from the input reads as false
        // rather than null.
        @JsonProperty("match")
        private boolean match;

        // Each of these four fields holds a separate expected/actual pair. Any field left unset
        // stays null rather than becoming an empty pair.
        @JsonProperty("status")
        private Value status;

        @JsonProperty("conditionIndex")
        private Value conditionIndex;

        @JsonProperty("conditionText")
        private Value conditionText;

        @JsonProperty("runtimeError")
        private Value runtimeError;

        public String getId() {
            return this.id;
        }

        public Row setId(String id) {
            this.id = id;
            return this;
        }

        public boolean isMatch() {
            return this.match;
        }

        public Row setMatch(boolean match) {
            this.match = match;
            return this;
        }

        public Value getStatus() {
            return this.status;
        }

        public Row setStatus(Value status) {
            this.status = status;
            return this;
        }

        public Value getConditionIndex() {
            return this.conditionIndex;
        }

        public Row setConditionIndex(Value conditionIndex) {
            this.conditionIndex = conditionIndex;
            return this;
        }

        public Value getConditionText() {
            return this.conditionText;
        }

        public Row setConditionText(Value conditionText) {
            this.conditionText = conditionText;
            return this;
        }

        public Value getRuntimeError() {
            return this.runtimeError;
        }

        public Row setRuntimeError(Value runtimeError) {
            this.runtimeError = runtimeError;
            return this;
        }

    }

    // Pairs an expected string with an actual one. Both are plain strings, so a number such as a
    // condition index is stored as text and compared as text by any caller.
    @JsonPropertyOrder({"expected", "actual"})
    public static final class Value {


        @JsonProperty("expected")
        private String expected;

        @JsonProperty("actual")
        private String actual;

        // The no-argument constructor lets Jackson create the object and then fill its fields. The
        // two-argument form builds a pair in one step in code.
        public Value() {
        }

        public Value(String expected, String actual) {
            this.expected = expected;
            this.actual = actual;
        }

        public String getExpected() {
            return this.expected;
        }

        public Value setExpected(String expected) {
            this.expected = expected;
            return this;
        }

        public String getActual() {
            return this.actual;
        }

        public Value setActual(String actual) {
            this.actual = actual;
            return this;
        }
    }

    @JsonPropertyOrder({"path", "md5Hash", "content"})
    public static final class FileSnapshot {
        @JsonProperty("path")
        private String path;

        @JsonProperty("md5Hash")
        private String md5Hash;

        @JsonProperty("content")
        private String content;

        // Needed so Jackson can create the object before setting fields.
        public FileSnapshot() {
        }

        public FileSnapshot(String path, String md5Hash, String content) {
            this.path = path;
            this.md5Hash = md5Hash;
            this.content = content;
        }

        public String getPath() {
            return this.path;
        }

        public FileSnapshot setPath(String path) {
            this.path = path;
            return this;
        }

        public String getMd5Hash() {
            return this.md5Hash;
        }

        public FileSnapshot setMd5Hash(String md5Hash) {
            this.md5Hash = md5Hash;
            return this;
        }

        public String getContent() {
            return this.content;
        }

        public FileSnapshot setContent(String content) {
            this.content = content;
            return this;
        }

        // conventional methods
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof FileSnapshot)) return false;
            FileSnapshot that = (FileSnapshot) o;
            // All three fields are compared, so snapshots with the same path and hash but
            // different stored content are unequal. hashCode uses the same three fields to stay
            // consistent with equals.
            return Objects.equals(this.getPath(), that.getPath()) && Objects.equals(this.getMd5Hash(), that.getMd5Hash())
                    && Objects.equals(this.getContent(), that.getContent());
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.getPath(), this.getMd5Hash(), this.getContent());
        }
    }

}
