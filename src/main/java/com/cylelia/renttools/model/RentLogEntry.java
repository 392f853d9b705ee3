/*
 * One entry of the plugin log: an action, a message and its creation time.
 */
package com.cylelia.renttools.model;

public record RentLogEntry(String id, String action, String message, long createdAt) {
}
