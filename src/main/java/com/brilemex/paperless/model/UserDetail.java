/*
 * Plain holder of jutk-prefixed id, uid, jid, option id, comment, time and type strings.
 */
package com.brilemex.paperless.model;

public class UserDetail {

    public String jutkId;
    public String jutkUid;
    public String jutkJid;
    public String jutkOptId;
    public String jutkComment;
    public String jutkTime;
    public String jutkType;
}
