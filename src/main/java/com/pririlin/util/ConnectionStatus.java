package com.pririlin.util;

/**
 * The status of a connection between a tutor and a student, as the server sends it in a user's
 * "status" and as connection_status stores it.
 */
public final class ConnectionStatus {
    public static final int NOT_CONNECTED = 0;
    /** A request not yet answered; the sync stores received requests under it. */
    public static final int PENDING = 1;
    public static final int REQUESTED = PENDING;
    public static final int APPROVED = 2;
    public static final int ACCEPTED = APPROVED;
    public static final int CONNECTED = APPROVED;
    public static final int REJECTED = 3;
    /** A request that the other user sent to this one. */
    public static final int REQUEST_RECEIVED = 4;
}
