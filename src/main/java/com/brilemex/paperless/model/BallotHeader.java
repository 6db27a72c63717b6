/*
 * Header of a ballot together with its options; arrays starts as an empty array rather than null.
 */
package com.brilemex.paperless.model;

public class BallotHeader {
	public String judge_id;
	public String judge_title;
	public String judge_mid;
	public String judge_status;
	private String judge_access_uid;
 
	public BallotArray[] arrays=new BallotArray[0];
	 
}
