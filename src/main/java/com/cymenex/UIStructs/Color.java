package com.cymenex.UIStructs;

public enum Color {
    BLACK(0),
    WHITE(1),
    CLEAR(3);

    byte value;

    private Color(int _val) {
        value = (byte) _val;
    }

    /**
     * Every value except WHITE, including CLEAR, inverts to WHITE.
     */
    public Color getInverse() {
        return value == WHITE.value ? BLACK : WHITE;
    }
}
