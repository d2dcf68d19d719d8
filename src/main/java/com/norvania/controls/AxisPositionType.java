/*
 * Where an axis sits relative to the plot; Axis.setPosition rejects CROSSING.
 */
package com.norvania.controls;

public enum AxisPositionType {
	OUTSIDE_START,

	INSIDE_START,
	
	CROSSING,

	INSIDE_END,
	
	OUTSIDE_END
}
