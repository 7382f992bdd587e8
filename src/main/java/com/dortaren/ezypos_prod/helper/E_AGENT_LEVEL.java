/*
 * Six price levels, 0 to 5, each with a display label. Reordering the constants changes their
 * ordinals, and with them the level each stored price maps to.
 */
package com.dortaren.ezypos_prod.helper;

/**
 * Price levels; the ordinal is the price_level stored with a price, getValue() its label.
 */
public enum E_AGENT_LEVEL {
    LEVEL_0("Level 0"),
    LEVEL_1("Level 1"),
    LEVEL_2("Level 2"),
    LEVEL_3("Level 3"),
    LEVEL_4("Level 4"),
    LEVEL_5("Level 5");

    private final String value;

    E_AGENT_LEVEL(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
