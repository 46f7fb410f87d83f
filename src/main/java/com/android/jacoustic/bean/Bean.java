/*
 * Empty class with no fields or methods.
 */
package com.android.jacoustic.bean;

public class Bean {
}
