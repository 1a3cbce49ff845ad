/* Stand-in for Cloth Config's ConfigData marker type. */
package me.shedaniel.autoconfig;

public interface ConfigData {
}
