/*
 * Declares an empty interface with no methods or constants.
 */
package com.galriren.ry.pay.cache;

public interface IAppKeyMetadata {
}
