package com.selravel.office.constant;

/**
 * Codes of the events that the screens report.
 */
public enum EventCode {
    /** The video player screen was closed. */
    A1010
}
