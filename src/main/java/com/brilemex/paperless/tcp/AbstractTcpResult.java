/*
 * Parses each line the server sends, a numeric code followed by space-separated fields, and turns
 * it into protocol replies, EventBus posts or calls to overridable hooks. TcpSocketManager hands
 * each received line here as SUCCESS. It also sends CONNECTION after a socket opens and ERROR
 * after a connect attempt fails. The static registered flag is shared by all instances: a
 * heartbeat or login reply sets it, and ERROR clears it. It decides whether a heartbeat triggers a
 * fresh 1001 login. Subclasses supply a Context and override only the hooks they need, since every
 * hook here is empty.
 */
package com.brilemex.paperless.tcp;

import android.content.Context;
import android.util.Log;

import com.brilemex.paperless.app.App;
import com.brilemex.paperless.util.ProtocolUtil;

import org.json.JSONObject;
import org.simple.eventbus.EventBus;

/**
 * 处理socket message
 * 主要处理继承类未处理的事件与全局的状态
 */
public abstract class AbstractTcpResult implements TcpListener {
    private static String TAG = "AbstractTCPResult";
    /**
     * Static, so one instance clearing it on ERROR affects every listener; while false, the next
     * 9999 line re-sends the 1001 login message.
     */
    public static boolean registered = false;
    public AbstractTcpResult(){
    }

    /**
     * Supplies the Context that ProtocolUtil.format1001 needs to build the login message, used on
     * CONNECTION and on codes 9999 and 888.
     */
    public abstract Context getContext();

    /**
     * Returned from onEvent for every event and not set anywhere here. True would stop
     * TcpSocketManager from passing the event on to listeners registered before this one.
     */
    protected boolean handled = false;
    @Override
    public  boolean onEvent(Event status, Object obj){
        switch (status){
            case SUCCESS:
                // Any failure in this branch ends in onError instead of reaching the reading
                // thread. This includes a non-numeric code, a field read past the end, or bad
                // JSON.
                try {
                    String strStatus = (String) obj;
                    // The first token is the numeric code; for example "1031 a b" splits into
                    // three tokens and reaches onTwoFieldReply("a","b").
                    String strArray[] = strStatus.split(" ");
                    int code = Integer.parseInt(strArray[0]);
                    Log.e(TAG,"status :"+status+" code: "+code);
                    switch (code){
                        // A heartbeat from the server; if login has not been marked done since the
                        // last error, 1001 is sent before the flag is set.
                        case 9999:
                            if (!registered){
                                TcpSocketManager.getInstance().sendMessage(ProtocolUtil.format1001(getContext()));
                            }
                            registered = true;
                            break;
                        // Login accepted: the configuration is requested with 11002, whose reply
                        // is handled below, and then the subclass is notified.
                        case 1001:
                            TcpSocketManager.getInstance().sendMessage(ProtocolUtil.format11002());
                            onLoggedIn();
                            registered = true;
                            break;
                        case 1003:
                            Log.e("TAG","来自1003" + obj.toString());
                            // The full line, code included, goes both to EventBus subscribers of
                            // onGetMatrix and to onMatrix.
                            EventBus.getDefault().post(obj.toString(),"onGetMatrix");
                            onMatrix(obj.toString());
                            break;
                        case 1004:
                            Log.e(TAG,"strArray.length" + strArray.length);
                            // The token count, code included, is passed as the type, so "1004 a b"
                            // gives 3.
                            onArrayReply(obj.toString(),strArray.length);
                            break;
                        case 1005:
                            Log.e("1005","length" +strArray.length);
                            // More than one field passes the whole line with type 1. A single
                            // field passes only that field with type 0, so "1005 x" gives
                            // onIndexedReply("x",0). A bare "1005" reads past the array and ends
                            // in onError.
                            if (strArray.length > 2){
                                onIndexedReply(obj.toString(),1);
                            } else {
                                onIndexedReply(strArray[1],0);
                            }
                            break;
                        case 1007:
                            // Modes 0 and 1 pass the whole line. "1007 2 x" passes only "x" with
                            // type 2. Any other mode, or a 2 with no value, passes the whole line
                            // with type 4. A bare 1007 is ignored.
                            if (strArray.length > 1){
                                if (strArray[1].equals("0")){
                                    onModeReply(obj.toString(),0);
                                } else if (strArray[1].equals("1")){
                                    onModeReply(obj.toString(),1);
                                } else if (strArray[1].equals("2" )&& strArray.length >2){
                                    onModeReply(strArray[2],2);
                                } else{
                                    onModeReply(obj.toString(),4);
                                }
                            }
                            break;
                        case 1009:
                            onReply1009(obj.toString());
                            break;
                        case 11002:
                            // A non-empty second token means a JSON configuration follows the
                            // five-digit code. It is stored whole, and its Paperlesscede value
                            // becomes the project name. Otherwise the name paperless is stored,
                            // and either way refreshLoginData is posted.
                            if (strArray[1].length() > 0){
                                String jsonUrl = ((String)obj).substring(5);
                                JSONObject jArray = new JSONObject(jsonUrl);
                                App.saveConfig(jsonUrl);
                                App.saveProjectName(jArray.getString("Paperlesscede"));
                            } else {
                                App.saveProjectName("paperless");
                            }
                            EventBus.getDefault().post("","refreshLoginData");
                            break;
                        case 1011:
                            // Needs at least one field and more than six characters. The hook gets
                            // everything after the four-digit code, starting at the separating
                            // space; 1012 and 1030 follow the same rule.
                            if (strArray.length >1&& ((String)obj).length()>6){
                                onUpdate(((String) obj).substring(4,((String) obj).length()));
                            }
                            break;
                        case 1012:
                            Log.e("tag","打印1012" +obj.toString());
                            if (strArray.length >1&& ((String)obj).length()>6){
                                onPrintRequest(((String) obj).substring(4,((String) obj).length()));
                            }
                            break;
                        case 1021:
                            // The second token is read without a length check, here and for 1014.
                            // A line with only the code ends in onError.
                            onLoginPrompt(strArray[1]);
                            break;
                        case 1014:
                            onFlagSet(strArray[1]);
                            break;
                        case 1041:
                            // Exactly one field is required; any other count drops the message.
                            if (strArray.length == 2 ){
                                onSingleFieldReply(strArray[1]);
                            }
                            break;
                        case 1016:
                            // "1016 1" answers with a 1005 message carrying the id from
                            // App.loadUuid and posts "1" on topic 1016. Any other value posts the
                            // third token, if present, on the same topic.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("type","1005");
                            jsonObject.put("userid", App.loadUuid());
                            if (strArray[1].equals("1")){
                                TcpSocketManager.getInstance().sendMessage(ProtocolUtil.format1005(jsonObject.toString()));
                                EventBus.getDefault().post("1","1016");
                            } else {
                                if (strArray.length >2)
                                EventBus.getDefault().post(strArray[2],"1016");
                            }
                            break;
                        case 1031:
                            if (strArray.length > 2)
                            onTwoFieldReply(strArray[1],strArray[2]);
                            break;
                        case 4002:
                        // Three fields go to onTripleReply and two to onPairReply; other counts
                        // are ignored.
                        if (strArray.length == 4 ){
                                onTripleReply(strArray[1],strArray[2],strArray[3]);
                            } else if (strArray.length == 3 ) {
                                onPairReply(strArray[1],strArray[2]);
                            }
                            break;
                        case 4003:
                            onStart();
                            break;
                        case 4004:
                            onStop();
                            break;
                        case 888:
                            // "888 1001" asks for the login to be sent again and "888 1010" posts
                            // resetConnect; other values are ignored.
                            if (strArray.length >1 ){
                                if (strArray[1].equals("1001")){
                                    TcpSocketManager.getInstance().sendMessage(ProtocolUtil.format1001(getContext()));
                                } else if (strArray[1].equals("1010")){
                                    EventBus.getDefault().post("","resetConnect");
                                }
                            }
                            break;
                        case 1030:
                            Log.e("tag","呼叫服务" +obj.toString());
                            if (strArray.length >1&& ((String)obj).length()>6){
                                onCallService(((String) obj).substring(4,((String) obj).length()));
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onError();
                }
                break;
            case CONNECTION:
                Log.e(TAG,"status :"+status+" CONNECTION ");
                // A new socket sends login at once instead of waiting for a heartbeat; registered
                // is left as it was.
                TcpSocketManager.getInstance().sendMessage(ProtocolUtil.format1001(getContext()));
                break;
            case ERROR:
                Log.e(TAG,"错误重连！");
                // Cleared so that the first heartbeat after reconnecting sends the login again.
                registered = false;
                onError();
                break;
        }
        return handled;
    }

    /**
     * These default hooks do nothing; a subclass overrides the ones it needs.
     */
    public void onReply1009(String data){

    }
    public void onModeReply(String data,int type){

    }
    public void onIndexedReply(String data,int type){

    }
    public void onStart(){


    }
    public void onCallService(String data){


    }
    public void onStop(){


    }
    /**
     * Called on ERROR events and whenever handling a SUCCESS line throws.
     */
    public void onError(){


    }
    public void onLoginPrompt(String data){


    }
    public void onArrayReply(String data,int type){


    }
    public void onPrintRequest(String data){


    }

    public void onLoggedIn(){


    }
    public void onMatrix(String data){


    }

    public void onTripleReply(String sourceId, String destId1, String destId2){


    }
    public void onPairReply(String sourceId, String destId){


    }

    public void onTwoFieldReply(String first,String second){


    }

    public void onSingleFieldReply(String first){


    }

    public void onFlagSet(String data){


    }

    public void onUpdate(String data){


    }

}
