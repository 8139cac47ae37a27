package com.calverex.smart.android.network.http;

/**
 * Stand-in for the maker's network library: the envelope of a cloud answer.
 */
public class BusinessResponse {
    public boolean success;
}
