package cz.dornetix.tvprogram;

/**
 * Znackovaci rozhrani.
 */
public interface IDebugSwitch {

}
