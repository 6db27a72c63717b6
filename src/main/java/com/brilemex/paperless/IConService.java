/*
 * Carries one string-in, string-out call across processes over Android Binder. A subclass of Stub
 * supplies processRequest, and onTransact unpacks each incoming parcel, calls it and writes the
 * answer back.
 */
package com.brilemex.paperless;

/**
 * Android跨进程通信类
 *
 */
public interface IConService extends android.os.IInterface {
    /**
     * 处理请求并返回结果
     *
     * @param request 请求
     * @return 响应结果
     */
    public String processRequest(String request) throws android.os.RemoteException;
	
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements IConService {
		/**
		 * Interface token. A caller's parcel must start with this same string, or enforceInterface
		 * rejects it with a SecurityException.
		 */
		private static final String DESCRIPTOR = "com.brilemex.paperless.IConService";

		private static final int TRANSACTION_processRequest = 1;

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
	    @Override
	    public android.os.IBinder asBinder() {
	        return this;
	    }
	    @Override
	    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
	        switch (code) {
	            case INTERFACE_TRANSACTION: {
	                // An interface query is answered with the descriptor alone, before any token
	                // check, so clients can learn which interface this binder speaks.
	                reply.writeString(DESCRIPTOR);
	                return true;
	            }
	            case TRANSACTION_processRequest: {
	                data.enforceInterface(DESCRIPTOR);
	                String request;
	                request = data.readString();
	                String response = this.processRequest(request);
	                // The no-exception marker has to come before the string because the reading
	                // side checks the marker before reading the payload.
	                reply.writeNoException();
	                reply.writeString(response);
	                return true;
	            }
	        }
	        // Every other code falls back to Binder's default handling and its result.
	        return super.onTransact(code, data, reply, flags);
	    }
	}
}
