/* Stand-in for Cloth Config's @ConfigEntry annotations, as plain types. */
package me.shedaniel.autoconfig.annotation;

public @interface ConfigEntry {
    @interface Gui {
        @interface Tooltip {
            int count() default 1;
        }
    }
}
