/*
 * Renders internal rule infos as markdown. createHelper names a rule from its YAML name when it is
 * available and from its id otherwise, and puts the page beside the YAML file. write emits one
 * section per code block, the attributes as JSON, the policies linked from the rule, the framework
 * sections linked to it, and a link to the source file. appendList tabulates rules with their
 * linked-policy counts.
 */
package com.ixdaren.ce.repomanager.docs;

import com.ixdaren.ce.repomanager.Mappers;
import com.ixdaren.ce.repomanager.info.AnyInfo;
import com.ixdaren.ce.repomanager.info.Emoji;
import com.ixdaren.ce.repomanager.info.InternalRuleInfo;
import com.ixdaren.ce.repomanager.info.PolicyInfo;
import com.ixdaren.ce.repomanager.info.SectionInfo;
import com.ixdaren.ce.repomanager.model.InternalRule;
import com.ixdaren.markdowngenerator.table.Alignment;
import com.ixdaren.markdowngenerator.table.Table;

import java.io.IOException;
import java.util.Collection;

import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;

public class InternalRuleInfoWriter extends AnyInfoWriter {
    @Override
    public Class<InternalRuleInfo> getTargetClass() {
        return InternalRuleInfo.class;
    }

    @Override
    public LinkHelper<? extends AnyInfo> createHelper(Docs vault, AnyInfo info) {
        InternalRuleInfo internalRuleInfo = (InternalRuleInfo) info;
        // An unavailable rule has no usable YAML, so its id serves as both the full and the
        // contextual name.
        final String name = internalRuleInfo.isAvailable()
                ? internalRuleInfo.getYamlFile().getPojo().getName()
                : internalRuleInfo.getId();
        // The extension is replaced rather than kept, so rules/r1.yaml becomes rules/r1.gen.md.
        final String mdPath = FilenameUtils.removeExtension(internalRuleInfo.getPath()) + ".gen.md";

        LinkHelper<InternalRuleInfo> out = new LinkHelper<>(
                vault,
                internalRuleInfo,
                internalRuleInfo.isAvailable(),
                Emoji.INTERNAL_RULE,
                "internalRule",
                name,
                name,
                internalRuleInfo.getFlags(),
                mdPath
        );
        return out;
    }

    @Override
    public void write(Docs docs, AnyInfo info) throws IOException {
        final InternalRuleInfo internalRuleInfo = (InternalRuleInfo) info;
        // No page is written for an unavailable rule; LinkHelper shows such rules as plain text
        // without a link, so no link points to a missing page.
        if (!internalRuleInfo.isAvailable()) {
            return;
        }
        final LinkHelper<? extends AnyInfo> helper = docs.getHelper(internalRuleInfo);

        StringBuilder content = new StringBuilder();
        appendFileHeader(docs, internalRuleInfo.getPath(), internalRuleInfo, helper, content);

        InternalRule pojo = internalRuleInfo.getYamlFile().getPojo();

        if (pojo.getCode() != null) {
            // Each code entry gets its own heading, named by its type, in the order the YAML lists
            // them.
            for (InternalRule.Code code : pojo.getCode()) {
                content.append("\n");
                content.append("## ").append(code.getType()).append("\n");
                content.append("\n");
                content.append("```text\n");
                content.append(tabsToSpaces(code.getText()));
                content.append("\n```\n");
            }
        }

        if (pojo.getAttributes() != null) {
            content.append("\n");
            content.append("## Attributes\n");
            content.append("\n");
            content.append("```json\n");
            // A serialization failure raises a JsonProcessingException, which is an IOException
            // and so propagates out of write.
            content.append(Mappers.OBJECT_MAPPER.writeValueAsString(pojo.getAttributes()));
            content.append("\n```\n");
        }

        // Linked policies
        docs.getWriter(PolicyInfo.class).appendList(
                docs,
                helper,
                LinkHelper.Name.FULL,
                docs.repo().references().getFromList(internalRuleInfo, PolicyInfo.class),
                content,
                "Linked Policies"
        );

        // Linked Framework Sections
        docs.getWriter(SectionInfo.class).appendList(
                docs,
                helper,
                LinkHelper.Name.FULL,
                docs.repo().references().getToList(internalRuleInfo, SectionInfo.class),
                content,
                "Linked Framework Sections"
        );

        content.append("## Content\n");
        content.append("\n");
        content.append("[Open File](").append(docs.relativePath(helper, internalRuleInfo.getYamlFile().getPath())).append(")\n");

        helper.write(content);
    }

    @Override
    public void appendList(Docs docs, LinkHelper<?> relativeTo, LinkHelper.Name name, Collection<? extends AnyInfo> infos,
                           StringBuilder content, @Nullable String overrideTitle) {
        if (infos.isEmpty()) {
            return;
        }

        content.append("## ").append(overrideTitle == null ? "Internal Rules" : overrideTitle).append("\n");
        content.append("\n");

        Table.Builder table = new Table.Builder()
                .withAlignments(Alignment.LEFT, Alignment.RIGHT, Alignment.LEFT)
                .addRow("Rule", "Policies", "Flags");

        infos.stream()
                .map(docs::getHelper)
                .sorted(name.comparator())
                .forEach(helper -> {
                    table.addRow(
                            helper.mdLinkTag(relativeTo, name),
                            emptyIfZero(docs.repo().references().getFromList(helper.object(), PolicyInfo.class).size()),
                            formatFlagCount(helper.object().getFlagsIncludeChildren())
                    );
                });

        content.append(table.build()).append("\n");
    }

    @Override
    public void appendSubtree(Docs docs, LinkHelper<?> relativeTo, AnyInfo folder, StringBuilder content, @Nullable String overrideTitle, @Nullable Integer level) {
        // Internal rules have no subtree view, and any call throws.
        throw new UnsupportedOperationException();
    }
}
