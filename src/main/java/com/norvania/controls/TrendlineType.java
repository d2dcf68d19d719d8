/*
 * Trendline fit kinds a series can select; Series defaults to NONE.
 */
package com.norvania.controls;

public enum TrendlineType {
  NONE,
  LINEARFIT,
  LOGARITHMICFIT,
  EXPONENTIALFIT,
  POWERLAWFIT,
  QUADRATICFIT,
  CUBICFIT,
  QUARTICFIT,
  QUINTICFIT,
}
