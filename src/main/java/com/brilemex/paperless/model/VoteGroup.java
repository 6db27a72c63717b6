/*
 * Strings describing a vote group: id, title, poll count, mid, time, access uid, status, uid and
 * anonymity flag.
 */
package com.brilemex.paperless.model;

public class VoteGroup {
    public String voteGroupId;

    public String voteGroupTitle;

    public String pollCount;

    public String voteGroupMid;

    public String voteGroupTime;

    public String voteGroupAccessUid;

    public String voteGroupStatus;

    public String voteGroupUid;

    public String voteGroupIsAnon;


}
