/*
 * Wraps a single public int type, set through the constructor.
 */
package com.ralravik.event;

/**
 * 上传个推tag
 */

public class GitUpTag {
    public int type;

    public GitUpTag(int type) {
        this.type = type;
    }
}
