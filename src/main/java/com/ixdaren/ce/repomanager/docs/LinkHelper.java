/*
 * Holds what is needed to link to, and to write, one generated markdown page: the described
 * object, whether a page exists for it, its emoji, tag, two display names, flags and output path.
 * Writers build one per info in createHelper, other pages call mdLinkTag to reference it, and Name
 * chooses both the name that is shown and the sort order of lists.
 */
package com.ixdaren.ce.repomanager.docs;

import com.ixdaren.ce.repomanager.info.Emoji;
import com.ixdaren.ce.repomanager.info.Flag;
import com.ixdaren.ce.repomanager.util.AlphaNumericComparator;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Comparator;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;

public final class LinkHelper<T> {
    private final Docs docs;
    private final T object;
    private final boolean available;
    private final Emoji emoji;
    private final String tag;
    private final String fullName;
    private final String contextualName;
    private final Set<Flag> flags;
    private final String formattedFlags;
    private final String mdPath;

    public LinkHelper(Docs docs, T object, boolean available, Emoji emoji, String tag, String fullName, String contextualName,
                      Set<Flag> flags, String mdPath) {
        this.docs = docs;
        this.object = object;
        this.available = available;
        this.emoji = emoji;
        this.tag = tag;
        this.fullName = fullName;
        this.contextualName = contextualName;
        this.flags = flags;
        // The flags are formatted once, with a leading space so the text can follow a name; an
        // empty set adds nothing, and later changes to the set are not reflected.
        this.formattedFlags = flags.isEmpty() ? "" : " " + AnyInfoWriter.formatFlagSet(flags);
        this.mdPath = mdPath;
    }


    public static LinkHelper<Void> indexMd(Docs docs, Emoji emoji, String name, String mdPath) {
        // Index pages have no object and no flags, and they are always available, so their links
        // are always real links.
        return new LinkHelper<>(docs, null, true, emoji, "index", name, name, ImmutableSet.of(), mdPath);
    }

    public T object() {
        return object;
    }

    public boolean available() {
        return available;
    }

    public String tag() {
        return tag;
    }

    public String fullName() {
        return fullName;
    }

    public String decoratedNameFull() {
        return emoji.getValue() + " " + fullName + formattedFlags;
    }

    public String decoratedNameContextual() {
        return emoji.getValue() + " " + contextualName + formattedFlags;
    }

    public String mdPath() {
        return mdPath;
    }

    public void write(CharSequence content) throws IOException {
        // The page location is fixed by whichever writer built this helper; callers pass only the
        // content.
        docs.repo().fs().writeFileIfDifferent(mdPath, content);
    }

    public String mdLinkTag(@Nullable LinkHelper<?> relativeTo, LinkHelper.Name name) {
        // Newlines and tabs become spaces and pipes become underscores, so a name stays on one
        // line and cannot split a Markdown table cell; for example, "A|B" becomes "A_B".
        final String linkText = (name.equals(LinkHelper.Name.FULL) ? fullName : contextualName)
                .replace("\n", " ")
                .replace("\t", " ")
                .replace("|", "_")
                ;

        // Only available objects get a link; otherwise just the emoji, the name and the flags are
        // shown, so nothing points to a page that was never written.
        if (available) {
            return emoji.getValue() + " [" + linkText.trim() + "](" + docs.relativePath(relativeTo, mdPath) + ")" + formattedFlags;
        } else {
            return emoji.getValue() + " " + linkText.trim() + formattedFlags;
        }
    }

    public String containingFolderLinkTag(@Nullable LinkHelper<?> relativeTo) {
        // Links to the directory holding the page, so a/b/folder.gen.md gives a link whose text
        // and target are both a/b.
        final String path = FilenameUtils.getFullPathNoEndSeparator(mdPath);
        return "[" + path + "](" + docs.relativePath(relativeTo, path) + ")";
    }

    public enum Name {
        /**
         * Each constant sorts by the same name it displays, using AlphaNumericComparator on that
         * string.
         */
        FULL(Comparator.comparing(linkHelper -> linkHelper.fullName, new AlphaNumericComparator())),
        CONTEXTUAL(Comparator.comparing(linkHelper -> linkHelper.contextualName, new AlphaNumericComparator())),
        ;

        private final Comparator<LinkHelper<?>> comparator;

        Name(Comparator<LinkHelper<?>> comparator) {
            this.comparator = comparator;
        }

        public Comparator<LinkHelper<?>> comparator() {
            return comparator;
        }
    }
}
