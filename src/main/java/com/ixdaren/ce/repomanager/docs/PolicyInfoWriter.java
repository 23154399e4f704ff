/*
 * Renders a policy's Markdown page and a summary table of policies. createHelper takes both
 * display names from the parsed policy YAML and places the page as policy.gen.md inside the policy
 * folder. write builds sections in a fixed order into one StringBuilder, then hands it to the
 * helper: header, own metadata, similar policies, similar internal rules, the logic tree, the
 * optional Markdown notes, a link to the YAML and linked framework sections. The internal-rule,
 * framework-section and logic entries are linked through other writers and helpers found on Docs.
 * Private helpers each add one section and skip it when its source is absent.
 */
package com.ixdaren.ce.repomanager.docs;

import com.ixdaren.ce.repomanager.info.AnyInfo;
import com.ixdaren.ce.repomanager.info.Emoji;
import com.ixdaren.ce.repomanager.info.ExtractsInfo;
import com.ixdaren.ce.repomanager.info.Flag;
import com.ixdaren.ce.repomanager.info.InternalRuleInfo;
import com.ixdaren.ce.repomanager.info.LogicInfo;
import com.ixdaren.ce.repomanager.info.PolicyInfo;
import com.ixdaren.ce.repomanager.info.SectionInfo;
import com.ixdaren.ce.repomanager.info.TestDataInfo;
import com.ixdaren.ce.repomanager.info.TypeInfo;
import com.ixdaren.ce.repomanager.info.file.MdFile;
import com.ixdaren.ce.repomanager.info.file.YamlFile;
import com.ixdaren.ce.repomanager.model.Policy;
import com.ixdaren.markdowngenerator.table.Alignment;
import com.ixdaren.markdowngenerator.table.Table;

import java.io.IOException;
import java.util.Collection;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class PolicyInfoWriter extends AnyInfoWriter {

	@Override
	public Class<PolicyInfo> getTargetClass() {
		return PolicyInfo.class;
	}

	@Override
	public LinkHelper<? extends AnyInfo> createHelper(Docs vault, AnyInfo info) {
		PolicyInfo policyInfo = (PolicyInfo) info;

		// Unlike logic pages, whose names come from the path, both names here come from the YAML's
		// names block.
		String fullName = policyInfo.getYamlFile().getPojo().getNames().getFull();
		String contextualName = policyInfo.getYamlFile().getPojo().getNames().getContextual();

		String mdPath = policyInfo.getPath() + "/policy.gen.md";

		LinkHelper<PolicyInfo> out = new LinkHelper<>(vault, policyInfo, policyInfo.isAvailable(), Emoji.POLICY,
				"policy", fullName, contextualName, policyInfo.getFlags(), mdPath);
		return out;
	}

	@Override
	public void write(Docs docs, AnyInfo info) throws IOException {
		PolicyInfo policyInfo = (PolicyInfo) info;
		LinkHelper<? extends AnyInfo> helper = docs.getHelper(info);
		Policy policyPojo = policyInfo.getYamlFile().getPojo();

		StringBuilder content = new StringBuilder();

		appendFileHeader(docs, policyInfo.getPath(), policyInfo, helper, content);

		// Metadata is written only when the YAML sets at least one of type, categories or tags.
		appendOurMetadata(policyPojo, content);


		appendSimilarPolicies(policyPojo, content);

		// These are the InternalRuleInfo entries the policy references. They are shown in that
		// writer's table under a custom title.
		docs.getWriter(InternalRuleInfo.class)
				.appendList(
						docs,
						helper,
						LinkHelper.Name.FULL,
						docs.repo().references().getToList(policyInfo, InternalRuleInfo.class),
						content,
						"Similar Internal Rules"
				);

		appendLogic(docs, content, policyInfo, helper);
		content.append("\n");

		MdFile todoMd = policyInfo.getTodoMd();
		if (todoMd != null) {
			content.append("\n");
			content.append("## TODO ").append(Flag.POLICY_WITH_TODO.getEmoji().getValue()).append("\n");
			content.append("\n");
			appendMdContent(docs, helper, 2, todoMd, content);
		}

		MdFile internalMd = policyInfo.getInternalMd();
		if (internalMd != null) {
			content.append("\n");
			content.append("## Internal Notes ").append(Flag.POLICY_WITH_INTERNAL.getEmoji().getValue()).append("\n");
			content.append("\n");
			appendMdContent(docs, helper, 2, internalMd, content);
		}

		MdFile descriptionMd = policyInfo.getDescriptionMd();
		if (descriptionMd != null) {
			content.append("\n");
			content.append("## Description\n");
			content.append("\n");
			appendMdContent(docs, helper, 2, descriptionMd, content);
		}

		MdFile remediationMd = policyInfo.getRemediationMd();
		if (remediationMd != null) {
			content.append("\n");
			content.append("## Remediation\n");
			content.append("\n");
			appendMdContent(docs, helper, 2, remediationMd, content);
		}

		YamlFile<Policy> yamlFile = policyInfo.getYamlFile();
		content.append("\n");
		content.append("### policy.yaml\n");
		content.append("\n");
		content.append("[Open File](").append(docs.relativePath(helper, yamlFile.getPath())).append(")\n");

		// Framework sections are the SectionInfo entries this policy references. They come last on
		// the page.
		docs.getWriter(SectionInfo.class)
				.appendList(
						docs,
						helper,
						LinkHelper.Name.FULL,
						docs.repo().references().getToList(policyInfo, SectionInfo.class),
						content,
						"Linked Framework Sections"
				);

		helper.write(content);
	}

	/**
	 * Builds a two-level bullet list. Each child logic links by contextual name, and its
	 * referenced types, required extracts and required test data are indented beneath it in that
	 * order. A policy with no logic children gets no section at all.
	 */
	private void appendLogic(Docs docs, StringBuilder content, PolicyInfo policyInfo, LinkHelper<? extends AnyInfo> helper) {
		Collection<LogicInfo> logicInfos = policyInfo.getChildren(LogicInfo.class);
		if (!logicInfos.isEmpty()) {
			content.append("\n");
			content.append("## Logic\n");
			content.append("\n");
			for (LogicInfo logicInfo : logicInfos) {
				content
						.append("- ")
						.append(docs.getHelper(logicInfo).mdLinkTag(helper, LinkHelper.Name.CONTEXTUAL))
						.append("\n");

				for (TypeInfo typeInfo : docs.repo().references().getToList(logicInfo, TypeInfo.class)) {
					content
							.append("  - ")
							.append(docs.getHelper(typeInfo).mdLinkTag(helper, LinkHelper.Name.FULL))
							.append("\n");
				}
				for (ExtractsInfo extractInfo : docs.repo().requirements().getToList(logicInfo, ExtractsInfo.class)) {
					content.append("  - ").append(docs.getHelper(extractInfo).mdLinkTag(helper, LinkHelper.Name.FULL)).append("\n");
				}
				for (TestDataInfo testDataInfo : docs.repo().requirements().getToList(logicInfo, TestDataInfo.class)) {
					content.append("  - ").append(docs.getHelper(testDataInfo).mdLinkTag(helper, LinkHelper.Name.CONTEXTUAL)).append("\n");
				}
			}
		}
	}

	/**
	 * If similarPolicies is null, the section is skipped. Otherwise the heading is always written,
	 * and each of the four sources adds a sub-list only when its list is non-null and non-empty,
	 * so a heading with no entries below it is possible.
	 */
	private void appendSimilarPolicies(Policy policyPojo, StringBuilder content) {
		if (policyPojo.getSimilarPolicies() != null) {
			content.append("\n");
			content.append("## Similar Policies\n");
			content.append("\n");
			Policy.SimilarPolicies similarPolicies = policyPojo.getSimilarPolicies();
			if (similarPolicies.getAwsTrustedAdvisor() != null && !similarPolicies.getAwsTrustedAdvisor().isEmpty()) {
				content.append("- AWS Trusted Advisor\n");
				for (Policy.AwsTrustedAdvisorRef ref : similarPolicies.getAwsTrustedAdvisor()) {
					// These links read "[checkId (name)](url)", while the next two sources show
					// only the name as link text.
					content
							.append("  - [").append(ref.getCheckId()).append(" (").append(ref.getName())
							.append(")](").append(ref.getUrl()).append(")").append("\n");
				}
			}
			if (similarPolicies.getAwsSecurityHub() != null && !similarPolicies.getAwsSecurityHub().isEmpty()) {
				content.append("- AWS Security Hub\n");
				for (Policy.AwsSecurityHubRef ref : similarPolicies.getAwsSecurityHub()) {
					content
							.append("  - [").append(ref.getName()).append("](").append(ref.getUrl())
							.append(")").append("\n");
				}
			}
			if (similarPolicies.getCloudConformity() != null && !similarPolicies.getCloudConformity().isEmpty()) {
				content.append("- Cloud Conformity\n");
				for (Policy.CloudConformityRuleRef ref : similarPolicies.getCloudConformity()) {
					content
							.append("  - [").append(ref.getName()).append("](").append(ref.getUrl()).append(")").append("\n");
				}
			}
			if (similarPolicies.getInternal() != null && !similarPolicies.getInternal().isEmpty()) {
				content.append("- Internal\n");
				// Internal references are plain strings, shown as code spans without links.
				for (String ref : similarPolicies.getInternal()) {
					content.append("  - `").append(ref).append("`").append("\n");
				}
			}
		}
	}

	/**
	 * The lines are built in a separate buffer so that the heading appears only if one of the
	 * fields is non-null. A non-null but empty list still counts and gives a bare label line.
	 */
	private void appendOurMetadata(Policy policyPojo, StringBuilder content) {
		StringBuilder out = new StringBuilder();
		out.append("\n");
		out.append("## Our Metadata\n");
		out.append("\n");
		boolean hasOurMetadata = false;
		if (policyPojo.getType() != null) {
			out.append("- Policy Type: `").append(policyPojo.getType()).append("`\n");
			hasOurMetadata = true;
		}
		if (policyPojo.getCategories() != null) {
			// Categories are printed by their enum name(), one indented code span per line joined
			// with newlines. The final newline closes the last item.
			out.append("- Policy Category:\n")
					.append(policyPojo.getCategories().stream()
							.map(c -> "  - `" + c.name() + "`").collect(Collectors.joining("\n")))
					.append("\n");
			hasOurMetadata = true;
		}
		if (policyPojo.getTags() != null) {
			out.append("- Tags:\n")
					.append(policyPojo.getTags().stream()
							.map(t -> "  - `" + t + "`").collect(Collectors.joining("\n")))
					.append("\n");
			hasOurMetadata = true;
		}

		if (hasOurMetadata) {
			content.append(out);
		}
	}

	@Override
	public void appendList(Docs docs, LinkHelper<?> relativeTo, LinkHelper.Name name, Collection<? extends AnyInfo> infos, StringBuilder content, @Nullable String overrideTitle) {
		if (infos.isEmpty()) {
			return;
		}
		content.append("\n");
		// The title carries the entry count: three policies give "## Policies (3)", or the
		// override title followed by "(3)".
		content.append("## ").append(overrideTitle == null ? "Policies" : overrideTitle).append(" (").append(infos.size()).append(")\n");
		content.append("\n");

		Table.Builder table = new Table.Builder()
				.withAlignments(Alignment.LEFT, Alignment.RIGHT, Alignment.LEFT)
				.addRow("Policy", "Logic Count", "Flags");
		infos.stream()
				.map(docs::getHelper)
				.sorted(name.comparator())
				.forEach(helper -> {
					// The policy column uses the requested name kind. The logic count is the
					// number of direct LogicInfo children, passed through emptyIfZero. The flag
					// count includes the children's flags.
					table.addRow(
							helper.mdLinkTag(relativeTo, name),
							emptyIfZero(helper.object().getChildren(LogicInfo.class).size()),
							formatFlagCount(helper.object().getFlagsIncludeChildren()));
				});
		content.append(table.build()).append("\n");
	}

	@Override
	public void appendSubtree(Docs docs, LinkHelper<?> relativeTo, AnyInfo folder, StringBuilder content, @Nullable String overrideTitle, @Nullable Integer level) {
		// Policies are not rendered as a subtree, so this always throws.
		throw new UnsupportedOperationException();
	}

}
