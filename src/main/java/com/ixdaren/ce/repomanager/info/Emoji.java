/*
 * Fixed set of display symbols. getValue returns the symbol's text, and declaration order sets the
 * sort order used by AnyInfo.countFlags and uniqueTags.
 */
package com.ixdaren.ce.repomanager.info;

public enum Emoji {
  INDEX("⭐"),
  FOLDER("📁"),
  POLICY("📝"),
  LOGIC("🧠"),
  EXTRACTS("🔌"),
  TEST_DATA("🧪"),
  TEST_RESULTS("🔬"),
  SECTION("💼"),
  INTERNAL_RULE("✉️"),
  TYPE("📕"),
  RED_FLAG("🔴"),
  ORANGE_FLAG("🟠"),
  GREEN_FLAG("🟢"),
  BLUE_FLAG("🔵"),
  TEST_VALUE_CHECK("✔️"),
  TEST_VALUE_CROSS("❌"),
  WHITE_QUESTION_MARK("❔"),
  MANAGED("🔒"),
  CALCULATED("🧮"),
  ;

  private final String value;

  Emoji(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
