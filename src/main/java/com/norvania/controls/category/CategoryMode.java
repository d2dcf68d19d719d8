package com.norvania.controls.category;

/**
 * Enumeration controlling the way category x-axis values are treated
 */
@SuppressWarnings("ucd")
public enum CategoryMode {
    /**
     * Raw category axis values are used as category indices.
     */
    NUMERIC,
    /**
     * The raw numeric category axis values are mapped to zero-based integer
     * category indices in ascending order.
     */
    DISCRETE,
    /**
     * The raw numeric category axis values are mapped to zero-based integer
     * category indices evenly spanning the category axis from start
     * to end.
     */
    SPREAD
}
