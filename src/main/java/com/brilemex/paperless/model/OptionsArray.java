/*
 * One vote option: its id, count, vote id and detail text.
 */
package com.brilemex.paperless.model;

public class OptionsArray {
    public String optionId;
    public String optionCount;
    public String optionVoteId;
    public String optionDetail;
}
