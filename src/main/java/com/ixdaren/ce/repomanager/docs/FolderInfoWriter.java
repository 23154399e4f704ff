/*
 * Renders folder infos as markdown. createHelper names a folder from its YAML file when one exists
 * and from its directory name otherwise, and places the page inside the folder. write adds an
 * indented recursive table of sub-folders and the policy writer's list of the folder's policies,
 * or an "Empty..." section when it has neither. appendList gives a flat table of the folders it is
 * given.
 */
package com.ixdaren.ce.repomanager.docs;

import com.ixdaren.ce.repomanager.info.AnyInfo;
import com.ixdaren.ce.repomanager.info.Emoji;
import com.ixdaren.ce.repomanager.info.FolderInfo;
import com.ixdaren.ce.repomanager.info.PolicyInfo;
import com.ixdaren.markdowngenerator.table.Alignment;
import com.ixdaren.markdowngenerator.table.Table;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Collection;

import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;

public class FolderInfoWriter extends AnyInfoWriter {
    @Override
    public Class<FolderInfo> getTargetClass() {
        return FolderInfo.class;
    }

    @Override
    public LinkHelper<? extends AnyInfo> createHelper(Docs vault, AnyInfo info) {
        FolderInfo folderInfo = (FolderInfo) info;

        // Without a YAML file, both names are the last path segment, so x/y/net gives "net" for
        // each.
        final String fullName = folderInfo.getYamlFile() != null
                ? folderInfo.getYamlFile().getPojo().getNames().getFull()
                : FilenameUtils.getName(folderInfo.getPath());
        final String contextualName = folderInfo.getYamlFile() != null
                ? folderInfo.getYamlFile().getPojo().getNames().getContextual()
                : FilenameUtils.getName(folderInfo.getPath());

        // The page lives inside the folder it describes, for example x/y/folder.gen.md.
        final String mdPath = folderInfo.getPath() + "/folder.gen.md";

        LinkHelper<FolderInfo> out = new LinkHelper<>(
                vault,
                folderInfo,
                folderInfo.isAvailable(),
                Emoji.FOLDER,
                "folder",
                fullName,
                contextualName,
                folderInfo.getFlags(),
                mdPath
        );
        return out;
    }

    @Override
    public void write(Docs docs, AnyInfo info) throws IOException {
        final FolderInfo folderInfo = (FolderInfo) info;
        final LinkHelper<? extends AnyInfo> helper = docs.getHelper(folderInfo);

        StringBuilder content = new StringBuilder();

        appendFileHeader(docs, folderInfo.getPath(), folderInfo, helper, content);

        // Stays true only if the folder has neither sub-folders nor policies.
        boolean isEmpty = true;

        // Subfolders
        final Collection<FolderInfo> subFolders = folderInfo.getChildren(FolderInfo.class);
        if (!subFolders.isEmpty()) {
            isEmpty = false;
            // Passing a null level makes this the top-level call, which writes the heading and the
            // table header.
            appendSubtree(docs, helper, folderInfo, content, "Sub Folders", null);
        }

        // Policies
        final Collection<PolicyInfo> policies = folderInfo.getChildren(PolicyInfo.class);
        if (!policies.isEmpty()) {
            isEmpty = false;
            // Contextual names are enough here because the policies are shown inside their own
            // folder.
            docs.getWriter(PolicyInfo.class).appendList(
                    docs,
                    helper,
                    LinkHelper.Name.CONTEXTUAL,
                    policies,
                    content,
                    null
            );
        }

        if (isEmpty) {
            content.append("## Contents\n");
            content.append("\n");
            content.append("Empty...\n");
            content.append("\n");
        }

        helper.write(content);
    }

    @Override
    public void appendSubtree(Docs docs, LinkHelper<?> relativeTo, AnyInfo folder, StringBuilder content, @Nullable String overrideTitle, @Nullable Integer level) {
        final LinkHelper.Name name = LinkHelper.Name.CONTEXTUAL;
        // A null level marks the first call; recursive calls pass a number and only append rows to
        // the same table.
        if (level == null) {
            content.append("\n");
            content.append("## ").append(overrideTitle == null ? "Folders" : overrideTitle).append("\n");

            content.append("\n");

            content.append("| Folder | Policy Count | Policy Flags |\n");
            content.append("| :-- | --: | :-- |\n");
        }

        folder.getChildren(FolderInfo.class)
                .stream()
                .map(info -> docs.getHelper(info, FolderInfo.class))
                .sorted(name.comparator())
                .forEach(helper -> {
                    final FolderInfo subfolder = helper.object();

                    content
                            .append("| ")
                            .append(Strings.repeat("&nbsp;", level == null ? 0 : level * 4))
                            .append(helper.mdLinkTag(relativeTo, name))
                            .append(" | ")
                            .append(emptyIfZero(subfolder.getPolicyCount()))
                            .append(" | ")
                            .append(formatFlagCount(subfolder.getFlagsIncludeChildren()))
                            .append(" |\n");

                    // Recurse
                    appendSubtree(docs, relativeTo, subfolder, content, overrideTitle, level == null ? 1 : level + 1);
                });
    }

    @Override
    public void appendList(Docs docs, LinkHelper<?> relativeTo, LinkHelper.Name name, Collection<? extends AnyInfo> infos,
                           StringBuilder content, @Nullable String overrideTitle) {
        if (infos.isEmpty()) {
            return;
        }

        content.append("\n");
        // The heading carries the count, for example "Folders (3)".
        content.append("## ").append(overrideTitle == null ? "Folders" : overrideTitle)
                .append(" (").append(infos.size()).append(")\n");
        content.append("\n");

        Table.Builder table = new Table.Builder()
                .withAlignments(Alignment.LEFT, Alignment.RIGHT, Alignment.LEFT)
                .addRow("Folder", "Policy Count", "Policy Flags");

        infos.stream()
                .map(info -> docs.getHelper(info, FolderInfo.class))
                .sorted(name.comparator())
                .forEach(helper -> {
                    table.addRow(
                            helper.mdLinkTag(relativeTo, name),
                            helper.object().getPolicyCount(),
                            formatFlagCount(helper.object().getFlagsIncludeChildren())
                    );
                });

        content.append(table.build()).append("\n");
    }
}
