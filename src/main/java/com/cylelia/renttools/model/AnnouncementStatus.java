/*
 * The two states a board announcement can be in, active or closed.
 */
package com.cylelia.renttools.model;

public enum AnnouncementStatus {
    ACTIVE,
    CLOSED
}
