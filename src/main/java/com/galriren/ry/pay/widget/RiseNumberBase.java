/*
 * Marker interface that declares no methods, so implementing it adds no obligations.
 */
package com.galriren.ry.pay.widget;

public interface RiseNumberBase {
}
