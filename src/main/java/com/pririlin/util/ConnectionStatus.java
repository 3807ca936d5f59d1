/*
 * Gives names to the integer status codes. Several names share a value: APPROVED, ACCEPTED and
 * CONNECTED are all 2, and REQUESTED equals REQUEST_RECEIVED at 4, so a switch over these can list
 * only one name per value.
 */
package com.pririlin.util;

/**
 * The status of a connection between a tutor and a student, as the server sends it in a user's
 * "status" and as connection_status stores it.
 */
public final class ConnectionStatus {
    public static final int NOT_CONNECTED = 0;
    /** A request not yet answered, as the server sends it. */
    public static final int PENDING = 1;
    public static final int APPROVED = 2;
    public static final int ACCEPTED = APPROVED;
    public static final int CONNECTED = APPROVED;
    public static final int REJECTED = 3;
    /** A request that the other user sent to this one. */
    public static final int REQUEST_RECEIVED = 4;
    /** The sync stores received requests under it; the pending lists read it. */
    public static final int REQUESTED = REQUEST_RECEIVED;
}
