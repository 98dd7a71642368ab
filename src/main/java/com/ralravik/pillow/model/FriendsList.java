/*
 * Holds a reply listing friend relations. Each entry links two users by m_user_id and s_user_id
 * and carries names, an avatar, dates and a status.
 */
package com.ralravik.pillow.model;

import java.io.Serializable;
import java.util.List;

public class FriendsList implements Serializable
{
    public String               code;
    public String               response_time;
    public String               msg;

    public DataEntity           data;
    
    private static final long serialVersionUID = 1L;
    public String                   error;

    public static class DataEntity implements Serializable
    {
        private static final long serialVersionUID = 2L;
        /**
         * Null until set, so callers must check it before iterating.
         */
        public List<FriendsListEntity> friendsList;

        public static class FriendsListEntity implements Serializable
        {
            public String   cancel_date;
            public String   approve_date;
            public String   head_img_url;
            public String   s_user_name;
            public int      s_user_id;
            public int      m_user_id;
            public String   create_date;
            /**
             * Unlike the text status in FriendInfo, this is the integer code listed beside it. Any
             * value outside 0 to 3 matches none of the listed meanings.
             */
            public int      status;        //      "friend_request"(               int = 0 // 申请添加关注：发出申请的数量（等待被关注方同意）
                                                    //			"waiting_approve"(      int = 1 //申请添加关注：被申请方未处理的数量)
                                                    //          "approved"(             int = 2 // 已添加关注               )
                                                  //            "refuse"(               int = 3 // 已拒绝申请
            public int      id;
            /**
             * Its position among the fields does not matter. It versions this entry class
             * separately from the enclosing classes.
             */
            private static final long serialVersionUID = 3L;
            public String   m_user_name;
            public String   nick_name;
            public String   mark_name;
        }
    }
}
