/*
 * Tells which of two formats a source is in: json or binary.
 */
package ObdeNor;

public enum SourceType {
  json,
  binary
}
