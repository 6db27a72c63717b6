/*
 * One ticket: member, vote, option and vote_gid ids, plus a comment and time.
 */
package com.brilemex.paperless.model;

public class Ticket {
    public String ticket_id;
    public String ticket_member_id;
    public String ticket_vote_id;
    public String ticket_option_id;
    public String ticket_vote_gid;
    public String ticket_comment;
    public String ticket_time;
}
