package com.selravel.office.analytics;

/**
 * Categories of reported events.
 */
public enum Category {
    DEFAULT
}
