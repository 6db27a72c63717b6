/*
 * One vote with a title, id, type, veto text and options. array starts empty rather than null, and
 * the private Id is reached from outside only through getId and setId.
 */
package com.brilemex.paperless.model;


public class VoteArray
{

	public String voteTitle;

	public String voteId;

	public int voteType;

	public OptionsArray[] array = new OptionsArray[0];

	public String voteVeto;

	private String Id;

	public String getVoteTitle() {
		return voteTitle;
	}

	public void setVoteTitle(String voteTitle) {
		this.voteTitle = voteTitle;
	}

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		Id = id;
	}

	
	

}
