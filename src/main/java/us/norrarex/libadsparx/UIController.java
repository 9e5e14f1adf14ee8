/*
 * Declares an empty public class with no fields or methods.
 */
package us.norrarex.libadsparx;

public class UIController {
}
