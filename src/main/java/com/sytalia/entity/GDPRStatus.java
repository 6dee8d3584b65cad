/*
 * The three consent states, each with the string sent for it.
 */
package com.sytalia.entity;

/**
 * The user's GDPR consent, sent with every ad request as gdpr.
 */
public enum GDPRStatus {
    UNKNOWN("unknown"),
    CONSENT("consent"),
    NON_CONSENT("non_consent");

    public final String value;

    GDPRStatus(String value) {
        this.value = value;
    }
}
