package com.calrotor.keyboardplus.provider;

/**
 * Standard column names. _ID holds each row's unique id as a long.
 */
public interface BaseColumns {

    /**
     * The unique ID for a row.
     * <P>Type: INTEGER (long)</P>
     */
    String _ID = "_id";

    /**
     * The count of rows in a directory.
     * <P>Type: INTEGER</P>
     */
    String _COUNT = "_count";
}
