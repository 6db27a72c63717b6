/*
 * Integer codes for document download and unzip states. All eleven values are distinct, and -1 is
 * used for download failure.
 */
package com.brilemex.paperless.model;

public class FileOperateStatus {

	final static public int doc_download_no = 0;
	final static public int doc_download_finish = 1;
	final static public int doc_download_ing = 2;
	final static public int doc_download_pause = 3;
	final static public int doc_download_compute = 4;

	final static public int doc_unzip_status_loading = 6;
	
	final static public int doc_unzip_status_waiting = 7;
	
	final static public int doc_unzip_status_fail = 8;
	
	final static public int doc_unzip_status_compute = 9;
	
	
	final static public int doc_download_fail = -1;
	
	/**
	 * Value 5 falls between the download codes 0 to 4 and the unzip codes 6 to 9, even though it
	 * is declared last.
	 */
	final static public int doc_unzip_loading = 5;

}
