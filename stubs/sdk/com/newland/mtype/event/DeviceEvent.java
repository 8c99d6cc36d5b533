/*
 * Stand-in for the Newland reader SDK's device event: the base of what a reader reports
 * through a DeviceEventListener.
 */
package com.newland.mtype.event;

public class DeviceEvent {
}
