/*
 * Empty abstract class with no members, so subclasses inherit only Object's behaviour.
 */
package cz.dornetix.tvprogram;

public abstract class AbstractHelper {
}
