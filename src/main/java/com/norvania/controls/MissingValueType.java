/*
 * Ways to treat a missing value: leave a gap or interpolate.
 */
package com.norvania.controls;

public enum MissingValueType {
	GAP,
	
	INTERPOLATE
}
