/*
 * Declares an empty public class in the parser package, with no members.
 */
package us.norrarex.libadsparx.parser;

public class VASTProcessor {
}
