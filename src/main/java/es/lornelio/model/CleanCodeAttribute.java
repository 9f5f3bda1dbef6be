/*
 * Fourteen plain clean-code attribute constants with no fields or behaviour of their own.
 */
package es.lornelio.model;

public enum CleanCodeAttribute {
    CLEAR,
    COMPLETE,
    CONVENTIONAL,
    DISTINCT,
    EFFICIENT,
    FOCUSED,
    FORMATTED,
    IDENTIFIABLE,
    LAWFUL,
    LOGICAL,
    MODULAR,
    RESPECTFUL,
    TESTED,
    TRUSTWORTHY
}
