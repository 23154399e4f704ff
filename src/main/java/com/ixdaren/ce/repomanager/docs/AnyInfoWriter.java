/*
 * Shared Markdown-building steps for documentation pages, plus the abstract contract that each
 * per-type writer fulfils. The static helpers append into a StringBuilder owned by the caller. A
 * page begins with YAML front matter and a header block (title, ID, parent link, flags), and it
 * may embed a quoted excerpt of a Markdown file. Subclasses name the info class they handle, build
 * the link helper for an info, write the info's page, and render lists or subtrees of infos into
 * another page's content.
 */
package com.ixdaren.ce.repomanager.docs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ixdaren.ce.repomanager.Mappers;
import com.ixdaren.ce.repomanager.info.AnyInfo;
import com.ixdaren.ce.repomanager.info.Emoji;
import com.ixdaren.ce.repomanager.info.Flag;
import com.ixdaren.ce.repomanager.info.file.MdFile;
import com.ixdaren.markdowngenerator.Md;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public abstract class AnyInfoWriter {
    /**
     * Soft limit, counted in characters of included text with line breaks excluded, after which
     * appendMdContent stops quoting and adds a "see more" link.
     */
    public static final int MAX_INCLUDE_SIZE = 1024;

    /**
     * Joins each counted key's getValue() with its count, so two entries give "A x3, B x1". The
     * order is whatever AnyInfo.countFlags returns, and an empty list yields an empty string.
     */
    static String formatFlagCount(List<Flag> flags) {
        return AnyInfo.countFlags(flags).entrySet().stream()
                .map(e -> e.getKey().getValue() + " x" + e.getValue())
                .collect(Collectors.joining(", "));
    }

    static String formatFlagSet(Set<Flag> flags) {
        return AnyInfo.uniqueTags(flags).stream()
                .map(Emoji::getValue)
                .collect(Collectors.joining(""));
    }

    static String emptyIfZero(int value) {
        return value == 0 ? "" : String.valueOf(value);
    }

    /**
     * Replaces every tab in the object's toString() with four spaces; null is returned as null
     * instead of becoming the text "null".
     */
    static String tabsToSpaces(Object input) {
        if (input == null) {
            return null;
        }

        return input.toString().replace("\t", "    ");
    }

    /**
     * The YAML mapper serialises FrontMatter through its public getters, and the "---" appended
     * afterwards closes the front-matter block before the Markdown body.
     */
    static void appendFrontMatter(FrontMatter frontMatter, StringBuilder content) throws JsonProcessingException {
        content.append(Mappers.YAML_MAPPER.writeValueAsString(frontMatter));
        content.append("---\n");
    }

    /**
     * Output order is front matter, a level-1 heading with the full name, then bullets for the
     * contextual name and the ID (the path). The slug is the path plus a trailing slash, and tags
     * hold only the helper's one tag. info may be null, as for flag pages, and then the parent
     * link and flags section are skipped.
     */
    static void appendFileHeader(Docs docs, String path, @Nullable AnyInfo info, LinkHelper<?> helper, StringBuilder content) throws JsonProcessingException {
        appendFrontMatter(
            new FrontMatter(
                    helper.decoratedNameContextual(),
                    helper.decoratedNameFull(),
                    ImmutableList.of(helper.tag()),
                    path,
                    path + "/"
            ), content
        );

        content
                .append(Md.heading(helper.decoratedNameFull(), 1))
                .append("\n");

        content.append("\n");
        content
                .append("- Contextual name: ").append(helper.decoratedNameContextual())
                .append("\n");

        content
                .append("- ID: `").append(path).append("`\n");

        // The "Located in" link is left out when there is no info or no parent, and when the
        // parent is the repository root.
        AnyInfo parent = info == null ? null : info.getParent();
        if (parent != null && !parent.equals(docs.repo().rootInfo())) {
            content
                    .append("- Located in: ")
                    .append(docs.getHelper(parent).mdLinkTag(helper, LinkHelper.Name.FULL))
                    .append("\n");
        }

        if (info != null) {
            appendFlags(docs, helper, info, content);
        }
    }

    /**
     * Emits nothing when the info has no flags. Otherwise it writes a "## Flags" section with one
     * bullet per flag, sorted by the same FULL-name comparator used for the link text and linked
     * relative to the page being built.
     */
    static void appendFlags(Docs docs, LinkHelper<?> relativeTo, AnyInfo anyInfo, StringBuilder content) {
        LinkHelper.Name name = LinkHelper.Name.FULL;

        if (!anyInfo.getFlags().isEmpty()) {
            content.append("\n");
            content.append("## Flags\n");
            content.append("\n");
            content.append(
                    anyInfo.getFlags().stream()
                            .map(docs::getFlagHelper)
                            .sorted(name.comparator())
                            .map(helper -> "- " + helper.mdLinkTag(relativeTo, name) + "\n")
                            .collect(Collectors.joining(""))
            );
        }
    }

    /**
     * Embeds a Markdown file as a block quote under an "Open File" link. Heading lines get
     * currentHeader extra '#', so with currentHeader 2 the line "# Intro" becomes "> ### Intro".
     * Empty lines become a bare ">" to keep the quote continuous.
     */
    static void appendMdContent(Docs docs, LinkHelper<? extends AnyInfo> helper, int currentHeader, MdFile include, StringBuilder content) {
        String includeRelativePath = docs.relativePath(helper, include.getPath());
        content.append("[Open File](").append(includeRelativePath).append(")\n");
        content.append("\n");

        String[] lines = include.getContent().split("\\R");

        int accumulatedSize = 0;
        for (String line : lines) {
            // The check runs before each line, so output can pass the limit by one line. With
            // 600-character lines, two are quoted (at 0, then at 600, which is not over 1024), and
            // the third sees 1200 and emits the link instead. If the file ends right after the
            // limit is passed, no link is added.
            if (accumulatedSize > MAX_INCLUDE_SIZE) {
                content.append(">\n> ... [see more](").append(includeRelativePath).append(")\n");
                break;
            }

            if (Strings.isNullOrEmpty(line)) {
                content.append(">\n");
            } else {
                content.append("> ").append(line.startsWith("#") ? Strings.repeat("#", currentHeader) : "").append(line).append("\n");
            }

            accumulatedSize += line.length();
        }
    }

    /**
     * The key under which Docs registers this writer. Lookup is by exact class, so each concrete
     * info class needs its own writer.
     */
    public abstract Class<? extends AnyInfo> getTargetClass();

    public abstract LinkHelper<? extends AnyInfo> createHelper(Docs docs, AnyInfo info);

    public abstract void write(Docs docs, AnyInfo info) throws IOException;

    /**
     * Renders the infos into another page with links relative to relativeTo. header may be null,
     * as in Docs.writeFlags, and callers also pass empty collections.
     */
    public abstract void appendList(Docs docs, LinkHelper<?> relativeTo,  LinkHelper.Name name, Collection<? extends AnyInfo> infos, StringBuilder content, @Nullable String header);

    public abstract void appendSubtree(Docs docs, LinkHelper<?> relativeTo, AnyInfo info, StringBuilder content, @Nullable String header, @Nullable Integer level);

    /**
     * Value object for a page's front matter; its getters give the YAML keys title, fullName,
     * tags, path and slug.
     */
    private static final class FrontMatter {
        private final String title;
        private final String fullName;
        private final List<String> tags;
        private final String path;
        private final String slug;

        private FrontMatter(String title, String fullName, List<String> tags, String path, String slug) {
            this.title = title;
            this.fullName = fullName;
            this.tags = tags;
            this.path = path;
            this.slug = slug;
        }

        public String getTitle() {
            return title;
        }

        public String getFullName() {
            return fullName;
        }

        public List<String> getTags() {
            return tags;
        }

        public String getPath() {
            return path;
        }

        public String getSlug() {
            return slug;
        }
    }
}
