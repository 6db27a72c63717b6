/*
 * Row of the p_database table for one entry. It holds ids, title, rpath, size, a directory flag,
 * file type, level, download status and local path, all as strings.
 */
package com.brilemex.paperless.model;

@DBAnnotation("p_database")
public class PublicDatabase extends Target{
	
	
	@DBAnnotation("doc_id")
	public String doc_id;
	@DBAnnotation("doc_uid")
	public String doc_uid;
	@DBAnnotation("doc_pid")
	public String doc_pid;
	@DBAnnotation("doc_title")
	public String doc_title;
	@DBAnnotation("doc_rpath")
	public String doc_rpath;
	
	@DBAnnotation("doc_size")
	public String doc_size;
	@DBAnnotation("doc_is_dir")
	public String doc_is_dir;
	@DBAnnotation("file_type")
	public String file_type;
	
	@DBAnnotation("doc_level")
	public String doc_level;
	/**
	 * Held as a String here, unlike the int downloadStatus in MeetingDoc.
	 */
	@DBAnnotation("download_status")
	public String download_status;
	
	@DBAnnotation("locate_path")
	public String locate_path;	

}
