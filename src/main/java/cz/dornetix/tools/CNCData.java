/*
 * Declares an empty public class with no fields or methods.
 */
package cz.dornetix.tools;

public class CNCData {
}
