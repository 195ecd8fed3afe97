/*
 * Wraps an android.database.Cursor and passes each shown call straight to it, so callers can hold
 * this type in place of the platform one.
 */
package com.almezo.helpers;

public class Cursor {

    private final android.database.Cursor cursor;

    public Cursor(android.database.Cursor cursor) {
        this.cursor = cursor;
    }

    public boolean moveToFirst() {
        return cursor.moveToFirst();
    }

    public boolean isAfterLast() {
        return cursor.isAfterLast();
    }

    public int getInt(int columnIndex) {
        return cursor.getInt(columnIndex);
    }

    public int getColumnIndex(String columnName) {
        return cursor.getColumnIndex(columnName);
    }

    public void close() {
        cursor.close();
    }
}
