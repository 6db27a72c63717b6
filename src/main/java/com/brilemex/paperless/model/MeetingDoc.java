/*
 * Row of the t_doc table for one meeting document. It holds ids tying it to a topic and a topic
 * meeting, original and converted file details, a local path and download state. Fields with a
 * DBAnnotation name their columns; is_collection, user_id, Status and isShowing carry none. The
 * download status and the showing flag each have synchronized accessors.
 */
package com.brilemex.paperless.model;

@DBAnnotation("t_doc")
public class MeetingDoc extends Target {
	
	@DBAnnotation("file_id")
	public String file_id;
	
	@DBAnnotation("topic_id")
	public String topicId;
	
	@DBAnnotation("file_order")
	public String file_order;
	
	@DBAnnotation("file_type")
	public String file_type;
	
	
	@DBAnnotation("locate_path")
	public String locatePath;

	@DBAnnotation("file_name")
	public String file_name;
	
	public String is_collection;
	
	@DBAnnotation("file_convert_name")
	public String file_convert_name;
	
	@DBAnnotation("file_convert_size")
	public String file_convert_size;
	
	@DBAnnotation("file_convert_folder") 
	public String file_convert_folder;
	
	@DBAnnotation("file_convert_type")
	public String file_convert_type;
	
	@DBAnnotation("file_convert_num")
	public String file_convert_num;
	
	@DBAnnotation("file_classify")
	public String file_classify;
	
	@DBAnnotation("topic_meeting_id")
	public String topic_meeting_id;
	
	@DBAnnotation("file_convert_status")
	public String file_convert_status;
	
	public String user_id;
	
	@DBAnnotation("download_time")
	public String download_time;
	
 
	
	@DBAnnotation("download_status")
	public int downloadStatus;
	
	/**
	 * Locks on this document, as getDownloadStatus does, so a value written through this setter is
	 * seen by a thread reading through the getter.
	 */
	public synchronized void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public synchronized int getDownloadStatus() {
		return downloadStatus;
	}

	@DBAnnotation("file_convert_folder")
	public String downloadUrl;
	
	public String Status;
	
	boolean isShowing = false;
	
	public synchronized void setShowing(boolean isShowing) {
		this.isShowing = isShowing;
	}

	public synchronized boolean isShowing() {
		return isShowing;
	}

	@DBAnnotation("file_read_status")
	public String file_read_status;
}
