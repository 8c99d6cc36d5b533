/*
 * Stand-in for the Newland reader SDK's module types: the stripe reader and the chip reader.
 */
package com.newland.mtype;

public enum ModuleType {
    COMMON_SWIPER,
    COMMON_ICCARD
}
