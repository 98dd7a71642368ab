/*
 * Holds a server reply whose data payload stays an untyped Object.
 */
package com.ralravik.pillow.model;

public class FriendConcern {
    public String    response_time;
    public String    msg;
    public String    code;
    public String    error;
    public Object data;
}
