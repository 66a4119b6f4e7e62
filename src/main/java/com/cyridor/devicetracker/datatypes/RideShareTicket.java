/*
 * Links a job, its owner and a ticket holder with a pending, accepted or denied verification
 * state.
 */
package com.cyridor.devicetracker.datatypes;

public class RideShareTicket {
    public VerificationState verification_state;
    public long job_owner_id;
    public long ticket_holder_id;
    public long job_id;

    public enum VerificationState {
        PENDING,
        ACCEPTED,
        DENIED
    }
}
