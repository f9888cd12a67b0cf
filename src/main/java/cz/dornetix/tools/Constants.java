package cz.dornetix.tools;

/**
 * Shared constants of the tools library; Tools implements it.
 */
public interface Constants {
}
