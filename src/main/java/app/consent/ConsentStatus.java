package app.consent;

/** COMBINED: the SDK and the global consent; GLOBAL or SDK: only that one; NONE: neither. */
public enum ConsentStatus {
    COMBINED, GLOBAL, SDK, NONE
}
