/*
 * Turns each server operation into a JSON envelope and posts it. A build method takes the shared
 * fields from BaseBusiness.buildCommonParams, adds an "api_code" string and a "param" object
 * holding that call's arguments, and serializes the result. The matching send method passes that
 * text to postRequest, which hands it to BaseBusiness.sendRequest, and results come back only
 * through the ApiCallback given to that send method. A JSONException is printed and swallowed, so
 * the envelope built up to that point is still returned and sent.
 */
package com.brilemex.paperless.business;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.brilemex.paperless.model.Client;
import com.brilemex.paperless.api.ApiCallback;
import com.brilemex.paperless.api.ApiHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiBusiness extends BaseBusiness {

	public ApiBusiness(Context context) {
		super(context);
	}

	/**
	 * "type" is written as the JSON number 0, while fixed codes elsewhere, such as client_type
	 * "1", are strings. Android's JSONObject.put drops a key whose value is null, so a null
	 * username or password leaves that key out of param rather than sending null.
	 */
	private String buildLoginRequest(String username, String password) {
		JSONObject root = buildCommonParams();
		JSONObject content = new JSONObject();
		try{
			content.put("username", username);
			content.put("password", password);
			content.put("type", 0);
			root.put("api_code", "016");
			root.put("param", content);
		}catch(JSONException e){
			e.printStackTrace();
		}
		Log.e("ApiBusiness","用户登录："+username);
		return root.toString();
	}

	/**
	 * Like buildOnlineUserRequest and buildFileUploadRequest, this keys the meeting as "mid",
	 * while the other meeting requests use "meeting_id". Copying a field from one builder to
	 * another means keeping its key name.
	 */
	private String buildSignLogoutRequest(String mid){
		JSONObject root = buildCommonParams();
		JSONObject content = new JSONObject();
		try{
			root.put("api_code", "324");
			content.put("mid", mid);
			root.put("param", content);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return root.toString();
	}

	/**
	 * Takes the meeting id first and then the user id, which is the reverse of the argument order
	 * sendMessageRequest receives.
	 */
	private String buildMessageRequest(String meetingId,String userId,String msg) {
		JSONObject root = buildCommonParams();
		JSONObject content = new JSONObject();
		try{
			root.put("api_code", "022");
			content.put("meeting_id", meetingId);
			content.put("uid", userId);
			content.put("message", msg);
			root.put("param", content);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return root.toString();
	}
	private String buildChangePasswordRequest(String userId, String oldPwd, String newPwd) {
		JSONObject root = buildCommonParams();
		JSONObject content = new JSONObject();
		try{
			root.put("api_code", "302");
			content.put("user_id", userId);
			content.put("old_pwd", oldPwd);
			content.put("new_pwd", newPwd);
			root.put("param", content);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return root.toString();
	}

	/**
	 * param is present but empty, so the envelope still has both api_code and param. For example
	 * the body serializes with "param":{}.
	 */
	private String buildPublicDatabaseRequest(){
		JSONObject root = buildCommonParams();
		JSONObject content = new JSONObject();
		try{
			root.put("api_code","030");
			root.put("param", content);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return root.toString();
	}
	private String buildUpdateCheckRequest(){
		JSONObject root = buildCommonParams();
		JSONObject content = new JSONObject();
		try{
			root.put("api_code","103");
			root.put("param", content);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return root.toString();
	}

	/**
	 * All three values are written as strings exactly as given; "type" is not checked against any
	 * set of values.
	 */
	private String buildGroupMeetingRequest(String meetingId,String groupId,String type){
		JSONObject root=buildCommonParams();
		JSONObject content=new JSONObject();
		try{
			root.put("api_code","017");
			content.put("group_id",groupId);
			content.put("meeting_id",meetingId);
			content.put("type",type);
			root.put("param",content);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return root.toString();

	}
	private String buildJudgeRequest(String meetingId,String judgeId,String type){
		JSONObject root=buildCommonParams();
		JSONObject content=new JSONObject();
		try{
			root.put("api_code","054");
			content.put("judge_id", judgeId);
			content.put("meeting_id", meetingId);
			content.put("type", type);
			root.put("param",content);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return root.toString();
	}
	private String buildMeetingStartRequest(String meetingId){
		JSONObject root=buildCommonParams();
		JSONObject content=new JSONObject();
		try{
			root.put("api_code","040");
			content.put("meeting_id", meetingId);
			root.put("param",content);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return root.toString();
	}
	/**
	 * Same single-key param as buildMeetingStartRequest; only the api_code string tells the two
	 * apart.
	 */
	private String buildMeetingStopRequest(String meetingId){
		JSONObject root=buildCommonParams();
		JSONObject content=new JSONObject();
		try{
			root.put("api_code","055");
			content.put("meeting_id", meetingId);
			root.put("param",content);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return root.toString();
	}
	private String buildUserMeetingRequest(String meetingId,String userId){
		JSONObject root=buildCommonParams();
		JSONObject content=new JSONObject();
		try{
			root.put("api_code","051");
			content.put("user_id", userId);
			content.put("meeting_id", meetingId);
			root.put("param",content);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return root.toString();
	}

	/**
	 * Sends the number together with the fixed client_type "1", the same type value
	 * buildClientRequest uses.
	 */
	private String buildClientNumRequest(String clientNum){
		JSONObject root=buildCommonParams();
		JSONObject content=new JSONObject();
		try{
			content.put("client_num", clientNum);
			content.put("client_type", "1");
			root.put("api_code","093");
			root.put("param",content);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return root.toString();
	}
	/**
	 * The detail, info and open requests all carry only meeting_id and differ only in their
	 * api_code.
	 */
	private String buildMeetingDetailRequest(String meetingId){
		JSONObject root=buildCommonParams();
		JSONObject content=new JSONObject();
		try{
			root.put("api_code","005");
			content.put("meeting_id", meetingId);
			root.put("param",content);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return root.toString();
	}
	private String buildMeetingInfoRequest(String meetingId){
		JSONObject root=buildCommonParams();
		JSONObject content=new JSONObject();
		try{
			root.put("api_code","002");
			content.put("meeting_id", meetingId);
			root.put("param",content);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return root.toString();
	}
	private String buildMeetingOpenRequest(String meetingId){
		JSONObject root=buildCommonParams();
		JSONObject content=new JSONObject();
		try{
			root.put("api_code","009");
			content.put("meeting_id", meetingId);
			root.put("param",content);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return root.toString();
	}

	/**
	 * id goes out as a JSON number (long) and page as an integer, while the ids passed as String
	 * stay strings. For example, page 3 becomes "page":3, not "page":"3". data is placed as one
	 * string value, so the file content travels in whatever text form the caller encoded it.
	 */
	private String buildFileUploadRequest(String meetingId,
										  long id,
										  String userId,
										  String fileId,
										  String locality,
										  String batch,
										  String data,
										  int page,
										  String type) {
		JSONObject root = buildCommonParams();
		JSONObject content=new JSONObject();

		try{
			root.put("api_code","104");
			content.put("user_id",userId);
			content.put("mid",meetingId);
			content.put("file_id",fileId);
			content.put("id",id);
			content.put("locality",locality);
			content.put("batch",batch);
			content.put("page",page);
			content.put("type",type);
			content.put("data",data);
			root.put("param",content);
		}catch(JSONException e){
			e.printStackTrace();
		}
		Log.e("ddd",root.toString());
		return root.toString();
	}


	/**
	 * device must be non-null. Reading its fields would throw a NullPointerException, which the
	 * JSONException catch does not handle, so nothing is sent. The display name comes from
	 * clientTitle and is sent as client_name, and client_type is always "1".
	 */
	private String buildClientRequest(Client device){
		JSONObject root=buildCommonParams();
		JSONObject content=new JSONObject();
		try{
			content.put("client_id",device.clientId);
			content.put("client_num",device.clientNum);
			content.put("client_name",device.clientTitle);
			content.put("room_id", device.roomId);
			content.put("seat_id", device.seat_id);
			content.put("client_type", "1");
			root.put("api_code","092");
			root.put("param",content);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return root.toString();
	}


	/**
	 * Looks the client up by number only. Unlike buildClientNumRequest, it sends no client_type.
	 */
	private String buildClientQueryRequest(String deviceNumber) {
		JSONObject root = buildCommonParams();
		JSONObject content = new JSONObject();
		try{
			content.put("client_num", deviceNumber);
			root.put("api_code", "090");
			root.put("param", content);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return root.toString();
	}


	/**
	 * The caller's object becomes param with no keys added or checked. A null content leaves param
	 * out of the envelope, since put drops a key whose value is null.
	 */
	private String buildWrappedRequest(JSONObject content) {
		JSONObject root = buildCommonParams();
		try {
			root.put("api_code", "050");
			root.put("param", content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return root.toString();
	}

	/**
	 * The builders from here on are public, so a caller can get the serialized envelope without
	 * sending it.
	 */
	public String buildListRequest() {
		JSONObject root = buildCommonParams();
		JSONObject content = new JSONObject();
		try {
			root.put("api_code", "102");
			root.put("param", content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return root.toString();
	}

	/**
	 * meeting_status is fixed at "2"; this method has no argument to change it.
	 */
	public String buildMeetingStatusRequest() {
		JSONObject root = buildCommonParams();
		JSONObject content = new JSONObject();
		try {
			 content.put("meeting_status", "2");
			root.put("api_code", "303");
			root.put("param", content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return root.toString();
	}


	public String buildOnlineUserRequest(String mid,String uid,String type){
		JSONObject root = buildCommonParams();
		JSONObject content = new JSONObject();
		try {
			content.put("mid", mid);
			content.put("uid",uid);
			content.put("type",type);
			root.put("api_code", "320");
			root.put("param", content);
		} catch (JSONException e) {
			e.printStackTrace();

		}
		return root.toString();
	}

	/**
	 * Same wrapping as buildWrappedRequest but under api_code "010".
	 */
	public String buildRawRequest(JSONObject param) {
		JSONObject root = buildCommonParams();
		try {
			root.put("api_code", "010");
			root.put("param", param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return root.toString();
	}

	/**
	 * content is created empty inside the try, so param serializes as {}.
	 */
	public String buildPhotoUploadRequest() {
		JSONObject root = buildCommonParams();
		try {
			JSONObject content = new JSONObject();
			root.put("api_code", "318");
			root.put("param", content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return root.toString();

	}
	/**
	 * The envelope comes from buildWrappedRequest, so params goes out under api_code "050", not
	 * the "010" used by buildRawRequest.
	 */
	public void sendRawRequest(Context context, JSONObject params, ApiCallback callback) {
		postRequest(context, this.buildWrappedRequest(params), callback);
	}

	public void sendOnlineUserRequest(Context context,String mid,String uid,String type,ApiCallback callback){
			postRequest(context, this.buildOnlineUserRequest(mid,uid,type), callback);
	}

	public void sendListRequest(Context context, ApiCallback callback) {
		postRequest(context, this.buildListRequest(), callback);
	}

	public void sendMeetingStatusRequest(Context context, ApiCallback callback) {
		postRequest(context, this.buildMeetingStatusRequest(), callback);
	}

	/**
	 * 修改密码
	 */
	public void sendChangePasswordRequest(Context context, String userId, String oldPwd, String newPwd, ApiCallback callback) {
		postRequest(context, this.buildChangePasswordRequest(userId, oldPwd, newPwd), callback);
	}

	/**
	 * 用户登录
	 */
	public void sendLoginRequest(Context context, String username, String password, ApiCallback callback) {
		postRequest(context, this.buildLoginRequest(username, password), callback);
	}


	public void sendMessageRequest(Context context,String uid, String mid, String msg,ApiCallback callback) {
		// Arguments arrive as (uid, mid) but the builder takes (meetingId, userId), so they are
		// passed swapped. mid lands in meeting_id and uid in uid.
		postRequest(context, this.buildMessageRequest(mid,uid, msg), callback);
	}

	public void sendMeetingInfoRequest(Context context,String mid,ApiCallback callback){
		postRequest(context,this.buildMeetingInfoRequest(mid),callback);
	}

	public void sendMeetingDetailRequest(Context context,String mid,ApiCallback callback){
		postRequest(context,this.buildMeetingDetailRequest(mid),callback);
	}
	public void sendSignLogoutRequest(Context context, String mid, ApiCallback callback) {
		postRequest(context, this.buildSignLogoutRequest(mid), callback);
	}

	public void sendPublicDatabaseRequest(Context context, ApiCallback callback){
		postRequest(context,this.buildPublicDatabaseRequest(),callback);
	}

	public void sendUpdateCheckRequest(Context context, ApiCallback callback){
		postRequest(context,this.buildUpdateCheckRequest(),callback);
	}

	public void sendClientQueryRequest(Context context, String ipadNum, ApiCallback callback) {
		// The device number given here is sent as client_num.
		postRequest(context, this.buildClientQueryRequest(ipadNum), callback);
	}

	public void sendClientRequest(Context context,Client client,ApiCallback callback){
		postRequest(context,this.buildClientRequest(client), callback);
	}
	public void sendClientNumRequest(Context context,String clientNum,ApiCallback callback){
		postRequest(context,this.buildClientNumRequest(clientNum),callback);
	}
	public void sendMeetingOpenRequest(Context context,String mid,ApiCallback callback){
		postRequest(context,this.buildMeetingOpenRequest(mid),callback);
	}

	public void sendFileUploadRequest(Context context,
									  String meetingId,
									  long id,
									  String userId,
									  String fileId,
									  String locality,
									  String batch,
									  String data,
									  int page,
									  String type,
									  ApiCallback callback){
		// The nine values are passed through in the builder's own order, so a new field has to be
		// added to both signatures in the same position.
		postRequest(context, this.buildFileUploadRequest(meetingId,id,userId,fileId,locality,batch,data,page,type), callback);
	}

	public void sendUserMeetingRequest(Context context,String meetingId,String userId,ApiCallback callback){
		postRequest(context,this.buildUserMeetingRequest(meetingId,userId),callback);
	}

	public void sendMeetingStartRequest(Context context,String meetingId,ApiCallback callback){
		postRequest(context,this.buildMeetingStartRequest(meetingId),callback);
	}

	public void sendMeetingStopRequest(Context context,String meetingId,ApiCallback callback){
		postRequest(context,this.buildMeetingStopRequest(meetingId),callback);
	}
	public void sendGroupMeetingRequest(Context context,String meetingId,String groupId,String type,ApiCallback callback){
		postRequest(context,this.buildGroupMeetingRequest(meetingId,groupId,type),callback);
	}
	public void sendJudgeRequest(Context context,String meetingId,String judgeId,String type,ApiCallback callback){
		postRequest(context,this.buildJudgeRequest(meetingId, judgeId, type), callback);
	}
	// 请求包文放在"paperless"参数中发送
	private void postRequest(Context context, String body, ApiCallback callback) {
		RequestParams apiParams = new RequestParams();
		// RequestParams sends this as a form value, so the server receives the JSON as that
		// field's text, escaped as form data, not as a raw JSON request body.
		apiParams.put("paperless", body);
		this.sendRequest(context, apiParams, callback);
	}

	/**
	 * 设置Debug模式
	 *
	 * @param debugMode
	 */
	public void setDebugMode(boolean debugMode) {
		// Calls ApiHelper's static setter with the flag unchanged, so the setting is not tied to
		// this ApiBusiness instance.
		ApiHelper.setUrlEncodingEnabled(debugMode);
	}
}
