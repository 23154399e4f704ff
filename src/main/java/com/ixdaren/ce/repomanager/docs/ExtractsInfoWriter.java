/*
 * Renders extracts infos as markdown. createHelper fixes each page's names and output path, write
 * builds a page with a header, the logic infos recorded as requiring the file, and the raw YAML,
 * and appendList renders a table of extracts for embedding in other pages. Subtree rendering is
 * not supported for this type.
 */
package com.ixdaren.ce.repomanager.docs;

import com.ixdaren.ce.repomanager.info.AnyInfo;
import com.ixdaren.ce.repomanager.info.Emoji;
import com.ixdaren.ce.repomanager.info.ExtractsInfo;
import com.ixdaren.ce.repomanager.info.LogicInfo;
import com.ixdaren.ce.repomanager.info.Paths;
import com.ixdaren.ce.repomanager.info.TypeInfo;
import com.ixdaren.markdowngenerator.table.Alignment;
import com.ixdaren.markdowngenerator.table.Table;

import java.io.IOException;
import java.util.Collection;

import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;

public class ExtractsInfoWriter extends AnyInfoWriter {
    @Override
    public Class<ExtractsInfo> getTargetClass() {
        return ExtractsInfo.class;
    }

    @Override
    public LinkHelper<? extends AnyInfo> createHelper(Docs docs, AnyInfo info) {
        ExtractsInfo extractsInfo = (ExtractsInfo) info;
        // The parent of an extracts file is cast to TypeInfo, so a parent of any other kind throws
        // ClassCastException.
        final TypeInfo parent = (TypeInfo) docs.repo().getParent(extractsInfo);
        final String extractsName = FilenameUtils.getName(extractsInfo.getPath());
        // The page sits beside the source file and keeps the full file name, extension included,
        // before the .gen.md suffix. For example, dir/x.yaml becomes dir/ plus the sanitized
        // "x.yaml" plus .gen.md.
        final String mdPath = FilenameUtils.getFullPathNoEndSeparator(extractsInfo.getPath()) + "/" +
                Paths.sanitizeFileName(extractsName) + ".gen.md";
        // The full name is prefixed with the parent's label so that extracts with the same file
        // name under different types can be told apart; the contextual name is the bare file name.
        LinkHelper<ExtractsInfo> out = new LinkHelper<>(
                docs,
                extractsInfo,
                extractsInfo.isAvailable(),
                Emoji.EXTRACTS,
                "extracts",
                parent.getLabel() + " - " + extractsName,
                extractsName,
                extractsInfo.getFlags(),
                mdPath
        );
        return out;
    }

    @Override
    public void write(Docs docs, AnyInfo info) throws IOException {
        ExtractsInfo extractsInfo = (ExtractsInfo) info;
        LinkHelper<? extends AnyInfo> helper = docs.getHelper(info);

        StringBuilder content = new StringBuilder();
        // The header comes first; the logic list follows it and adds nothing when it is empty.
        appendFileHeader(docs, extractsInfo.getPath(), extractsInfo, helper, content);

        // Linked logic
        docs.getWriter(LogicInfo.class).appendList(
                docs,
                helper,
                LinkHelper.Name.FULL,
                docs.repo().requirements().getFromList(extractsInfo, LogicInfo.class),
                content,
                "Used In"
        );

        content.append("\n");
        content.append("## Content\n");
        content.append("\n");
        // The link is made relative to this page's own location so that it resolves from the
        // page's directory.
        content.append("[Open File](").append(docs.relativePath(helper, extractsInfo.getYamlFile().getPath())).append(")\n");
        content.append("\n");
        content.append("```yaml\n").append(extractsInfo.getYamlFile().getContent()).append("\n```\n");

        helper.write(content);
    }

    @Override
    public void appendList(Docs docs, LinkHelper<?> relativeTo, LinkHelper.Name name, Collection<? extends AnyInfo> infos,
                           StringBuilder content, @Nullable String overrideTitle) {
        // An empty collection adds no heading or table at all.
        if (infos.isEmpty()) {
            return;
        }

        content.append("\n");
        content.append("## ").append(overrideTitle == null ? "Extract Files" : overrideTitle).append("\n");
        content.append("\n");

        Table.Builder table = new Table.Builder()
                .withAlignments(Alignment.LEFT, Alignment.LEFT, Alignment.LEFT)
                .addRow("Extract", "Type", "Flags");

        // Rows are sorted by the caller's chosen name; the first column always shows the
        // contextual name, and the second links the parent type using the caller's choice.
        infos.stream()
                .map(docs::getHelper)
                .sorted(name.comparator())
                .forEach(helper -> {
                    table.addRow(
                            helper.mdLinkTag(relativeTo, LinkHelper.Name.CONTEXTUAL),
                            docs.getHelper(docs.repo().getParent(helper.object())).mdLinkTag(relativeTo, name),
                            formatFlagCount(helper.object().getFlagsIncludeChildren())
                    );
                });

        content.append(table.build()).append("\n");
    }

    @Override
    public void appendSubtree(Docs docs, LinkHelper<?> relativeTo, AnyInfo folder, StringBuilder content, @Nullable String overrideTitle, @Nullable Integer level) {
        // Extracts have no subtree view, and any call throws.
        throw new UnsupportedOperationException();
    }
}
