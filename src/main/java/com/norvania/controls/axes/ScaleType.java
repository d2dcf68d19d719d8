package com.norvania.controls.axes;

/**
 * Scale type of chart axes.  <br/>
 * <ul>
 * <li> {@link #LINEAR}: Linear scale. </li>
 * <li> {@link #LOGARITHMIC} A logarithmic scale, with divisions such as 1, 10, 100, 1000. </li>
 * <li> {@link #EXPONENTIAL} An exponential scale.</li>
 * <li> {@link #PRICE} Specialized scale for financial charting</li>
 * </ul>
 */
public enum ScaleType {
    /**
     * PRICE is drawn exactly like LINEAR on the Y axis.
     */
    LINEAR, LOGARITHMIC, EXPONENTIAL, PRICE
}
