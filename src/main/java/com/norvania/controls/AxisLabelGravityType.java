/*
 * Values that say where axis labels are aligned along their slot.
 */
package com.norvania.controls;

public enum AxisLabelGravityType {
	START,
	
	CENTER,
	
	END
}
