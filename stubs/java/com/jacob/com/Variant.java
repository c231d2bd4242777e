package com.jacob.com;

/*
 * STAND-IN for jacob's Variant: the value a stand-in control answered. Only the members the project calls.
 */
public class Variant {

    private final Object value;

    public Variant(Object value) {
        this.value = value;
    }

    /**
     * Converts any value as toInt does in this stub, unlike jacob, whose getInt throws
     * IllegalStateException unless the Variant holds an int.
     */
    public int getInt() {
        return toInt();
    }

    public int toInt() {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? -1 : 0;
        }
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Variant is not a number: " + value);
        }
    }

    public String getString() {
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public String toString() {
        return value == null ? "null" : String.valueOf(value);
    }
}
