/*
 * Four plain category constants with no fields, mapping or behaviour of their own.
 */
package es.lornelio.model;

public enum CleanCodeAttributeCategory {
    CONSISTENT,
    INTENTIONAL,
    ADAPTABLE,
    RESPONSIBLE
}
