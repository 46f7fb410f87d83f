/*
 * Has no fields or methods, so only its type carries meaning.
 */
package com.android.jacoustic.bean;

public class PushStartEvent {
}
