package com.google.gson;

/**
 * Define the Java type used for the Json representation of a long object.
 */
public enum LongSerializationPolicy {
  /** the default serialization policy, a long is serialized into a {@link JsonPrimitive} with a Number */
  DEFAULT(new Strategy() {
    @Override
    public JsonElement serialize(Long value) {
      return new JsonPrimitive(value);
    }
  }),
  /** the long serialization policy transforming a long into a String before putting it into a {@link JsonPrimitive} */
  STRING(new Strategy() {
    @Override
    public JsonElement serialize(Long value) {
      // Writes the long as a JSON string, so 123 becomes "123" rather than the number 123.
      return new JsonPrimitive(String.valueOf(value));
    }
  });

  private interface Strategy {
    public JsonElement serialize(Long value);
  }

  /**
   * Each constant carries its own strategy, and serialize only delegates to it.
   */
  private final Strategy strategy;

  private LongSerializationPolicy(Strategy strategy) {
    this.strategy = strategy;
  }

  /**
   * Serialize the given Java long value using this serialization policy.
   *
   * @param value the long value to serialize
   * @return the serialized json element
   */
  public JsonElement serialize(Long value) {
    return strategy.serialize(value);
  }
}
