/*
 * Stand-in for the Elvotro reader SDK's ProtocolType (com.elvotro.protol.android).
 */
package com.elvotro.protol.android;

public enum ProtocolType {
    PROTOCOL_32
}
