package com.cylelia.renttools.gui;

/**
 * Lists the kinds of menu a GUIHolder can be tagged with.
 */
public enum GUIType {
    MAIN,
    CREATE,
    RENTALS,
    BOARD,
    ANNOUNCEMENT,
    MY,
    REQUEST,
    WAREHOUSE,
    PENALTIES
}
