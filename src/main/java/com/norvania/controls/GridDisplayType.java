/*
 * Options for not showing a grid or showing it behind or in front.
 */
package com.norvania.controls;

public enum GridDisplayType {
	NONE,
	
	BACK,
	
	FRONT
}
