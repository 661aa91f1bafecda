// Stand-in for the platform's field types.
package net.sysaza.utilities.data;

public enum NwDataFieldType {
    TEXT,
    TEXTAREA,
    NUMBER,
    TRUEFALSE,
    TIME,
    ID,
    LINK,
    SCHEMA_LOOKUP,
    OBJECT,
    SUBTABLE
}
