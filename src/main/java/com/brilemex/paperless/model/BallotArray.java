/*
 * Plain holder for one ballot option: ids, titles and status.
 */
package com.brilemex.paperless.model;

public class BallotArray 
{
	
	
	
	
	
	
	public String ju_opt_id;
	public String ju_opt_pid;
	public String ju_opt_title;
	public  String status;
	
	public String judge_opt_title;
	
	
	public String judgeTitle;


}
