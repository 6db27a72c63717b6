/*
 * Row of t_upload that links a uid to a file and topic, with a type and the id from Target.
 */
package com.brilemex.paperless.model;

@DBAnnotation("t_upload")
public class UploadPaintData extends Target{

	@DBAnnotation("uid")
	public String uid;
 
	@DBAnnotation("file_id")
	public String fileId;
	
	@DBAnnotation("type")
	public String type;

	
	@DBAnnotation("topic_id")
	public String topicId;
}
