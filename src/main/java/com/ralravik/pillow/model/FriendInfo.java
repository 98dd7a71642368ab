/*
 * Holds a reply describing one friend, identified by s_user_id, with nickname, avatar URL, remark
 * name and a text status.
 */
package com.ralravik.pillow.model;

import java.io.Serializable;

public class FriendInfo implements Serializable
{
    private static final long serialVersionUID = 1L;
    public String error;
    public DataEntity               data;
    public String                   code;
    public String                   msg;
    public String                   response_time;

    public static class DataEntity implements Serializable
    {
        private static final long serialVersionUID = 2L;
        public int s_user_id;
        public String nick_name;
        public String head_img_url;
        public String mark_name;
        /**
         * Here status is a String, while FriendsList stores a friend's status as an int code.
         */
        public String status;	 //“approved”-已添加关注         "friend_request"：等待验证
    }
}
