/*
 * Two rendering choices: favour drawing quality or favour speed.
 */
package com.norvania;

public enum RenderingHintType {
    QUALITY,
    PERFORMANCE
}
