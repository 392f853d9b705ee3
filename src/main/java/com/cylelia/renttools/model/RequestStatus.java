/*
 * States of a response to an announcement: waiting, accepted or rejected.
 */
package com.cylelia.renttools.model;

public enum RequestStatus {
    PENDING,
    ACCEPTED,
    REJECTED
}
