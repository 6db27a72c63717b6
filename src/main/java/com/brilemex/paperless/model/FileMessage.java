/*
 * Pairs a document id with its download status, held as a float.
 */
package com.brilemex.paperless.model;

public class FileMessage {
	public String doc_id;

	public float download_status;
}
