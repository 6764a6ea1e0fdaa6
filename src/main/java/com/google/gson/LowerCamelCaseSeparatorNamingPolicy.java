package com.google.gson;

/**
 * Naming policy that inserts a separator between camel case words and then applies lower casing.
 */
final class LowerCamelCaseSeparatorNamingPolicy extends CompositionFieldNamingPolicy {
  /**
   * Constructs a new policy with the given separator.
   *
   * @param separatorString a String containing a character separator.
   */
  public LowerCamelCaseSeparatorNamingPolicy(String separatorString) {
    // Order matters: separators are inserted first, because camel-case word boundaries are gone
    // once the name is lower-cased.
    super(new CamelCaseSeparatorNamingPolicy(separatorString), new LowerCaseNamingPolicy());
  }
}
