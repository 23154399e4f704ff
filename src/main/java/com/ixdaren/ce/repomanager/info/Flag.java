/*
 * Enumerates the conditions that processFlags implementations attach to entities. Each constant
 * pairs a readable name with an Emoji that gives its colour. Several flags share one colour, so
 * AnyInfo.countFlags merges them; for example, EMPTY_FOLDER and NO_FOLDER_YAML both count toward
 * RED_FLAG. getFileName derives a lowercase, hyphenated name from the readable one.
 */
package com.ixdaren.ce.repomanager.info;

public enum Flag {
  NO_FOLDER_YAML("Folder without metadata", Emoji.RED_FLAG),
  EMPTY_FOLDER("Empty folder", Emoji.RED_FLAG),
  LOGIC_WITHOUT_EXTRACTS("Logic without extracts", Emoji.ORANGE_FLAG),
  LOGIC_WITH_EXTRACTS("Logic with extracts", Emoji.GREEN_FLAG),
  LOGIC_WITHOUT_TEST_DATA("Logic without test data", Emoji.RED_FLAG),
  LOGIC_WITH_TEST_DATA("Logic with test data", Emoji.GREEN_FLAG),
  LOGIC_TEST_RESULTS_MISSING("Logic test results missing", Emoji.RED_FLAG),
  LOGIC_TEST_RESULTS_STALE("Logic test results stale", Emoji.ORANGE_FLAG),
  LOGIC_TEST_RESULTS_FAIL("Logic test failed", Emoji.RED_FLAG),
  LOGIC_TEST_RESULTS_SUCCESS("Logic test success", Emoji.GREEN_FLAG),
  NOT_USED_EXTRACTS_FILE("Not used extracts file", Emoji.ORANGE_FLAG),
  /**
   * The impossible-policy state carries the green emoji on its own but the red one when logic is
   * also present.
   */
  IMPOSSIBLE_POLICY("Impossible policy", Emoji.GREEN_FLAG),
  IMPOSSIBLE_POLICY_WITH_LOGIC("Impossible policy with logic", Emoji.RED_FLAG),
  POLICY_WITHOUT_ANY_LOGIC("Policy without any logic", Emoji.RED_FLAG),
  PRODUCTION_POLICY("Production policy", Emoji.GREEN_FLAG),
  WIP_POLICY("WIP policy", Emoji.ORANGE_FLAG),
  EXAMPLE_POLICY("Example policy", Emoji.GREEN_FLAG),
  UNIT_TEST_POLICY("Unit-test policy", Emoji.GREEN_FLAG),
  UNIT_TEST_LOGIC("Unit-test logic", Emoji.GREEN_FLAG),
  UNRECOGNIZED_POLICY_LOGIC("Unrecognized policy logic", Emoji.RED_FLAG),
  POLICY_WITHOUT_DESCRIPTION("Policy without description.md", Emoji.RED_FLAG),
  POLICY_WITHOUT_REMEDIATION("Policy without remediation.md", Emoji.RED_FLAG),
  POLICY_WITH_TODO("Policy with todo.md", Emoji.RED_FLAG),
  POLICY_WITH_INTERNAL("Policy with internal.md", Emoji.ORANGE_FLAG),
  POLICY_WITHOUT_TYPE("Policy without type", Emoji.ORANGE_FLAG),
  POLICY_WITH_TYPE("Policy with type", Emoji.GREEN_FLAG),
  POLICY_WITHOUT_CATEGORIES("Policy without categories", Emoji.ORANGE_FLAG),
  POLICY_WITH_CATEGORIES("Policy with categories", Emoji.GREEN_FLAG),
  SECTION_SINGLE_POLICY_ONLY_VIOLATION("Section single policy only violation", Emoji.RED_FLAG),
  EXTRACT_NAME_COLLISION("Extract name collision", Emoji.RED_FLAG),
  ;

  private final String friendlyName;
  private final Emoji emoji;

  /**
   * The readable name is also the source of getFileName, so editing it changes the derived file
   * name as well.
   */
  Flag(String friendlyName, Emoji emoji) {
    this.friendlyName = friendlyName;
    this.emoji = emoji;
  }

  public String getFriendlyName() {
    return friendlyName;
  }

  public String getFileName() {
    // Only spaces are replaced, so dots and hyphens pass through: "Policy without description.md"
    // becomes "policy-without-description.md", and "WIP policy" becomes "wip-policy".
    return friendlyName.replace(" ", "-").toLowerCase();
  }

  public Emoji getEmoji() {
    return emoji;
  }
}
