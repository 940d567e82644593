/*
 * Exchanges binary messages with a server over the socket that SocketClient manages: outgoing
 * requests are built by hand as byte arrays, and incoming ones are decoded one at a time in
 * readMessage. Most frames start with a big-endian 16-bit type and then a 32-bit length, and
 * several outgoing messages nest an inner type and length inside an outer TYPE_SERVER_MESSAGE
 * frame. Decoded fields are not handed to the listener directly. They are posted with an integer
 * code to the Handler, and onStateChanged feeds the same switch. So every SessionListener callback
 * runs on the Handler's thread, in the order the codes were posted.
 */
package com.zalnolio.cloudcc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cloudcc.utils.DeviceIdUtils;
import com.zalnolio.cloudcc.utils.DisplayDeviceUtils;
import com.zalnolio.cloudcc.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Takes connect, readFully, sendMessageBySocket, close, logger and the stopped flag from
 * SocketClient, and adds the protocol framing and the dispatch of decoded messages on top of them.
 */
public class ServerSession extends SocketClient {
    // 注意，这部分SERVER类型的定义与服务器一致，客户端请勿改动 start
    private static final short TYPE_SERVER_RETURN_CLIENT_LOGIN = 0x0002;

    /**
     * An incoming frame of this type has no length field: readMessage reads exactly two single
     * bytes after the type, a path and a mode.
     */
    private static final short TYPE_VIDEO_STATE = 0x000C;

    private static final short TYPE_AUDIO_DETECT = (short)0x0009;

    /**
     * Serves as the outer frame type for sendData, sendWithHeader, sendOpenCamera and
     * sendVoiceData, each of which puts a 32-bit body length right after it.
     */
    private static final short TYPE_SERVER_MESSAGE = 0x0030;

    private static final short TYPE_CLIENT_WAIT = 0x002C;

    private static final short TYPE_SERCER_RUN_INFO = (short) 0x003A;

    /**
     * 服务器告知所属的父公司编码
     */
    private static final short TYPE_COMPANY_SERVER = (short)0x0044;

    /**
     * No payload follows this type on the wire; readMessage forwards only the code.
     */
    private static final short TYPE_TIME_SYNC = 0x0045;

    private static final short TYPE_WAIT = 0x0046;

    private static final short TYPE_MY_SCREEN_INFO = 0x004D;

    private static final short TYPE_INPUT_METHOD_STRING = 0x004F;

    private static final short TYPE_PROVIDER_LEAVE = (short)0x0050;

    private static final short TYPE_IM_STATUS = (short)0x006A;

    /**
     * Used both as the incoming voice frame type and as the inner type that sendVoiceData nests
     * inside an outer TYPE_SERVER_MESSAGE frame.
     */
    private static final short TYPE_SERVER_RETURN_CLIENT_VOICE = 0x0080;

    //this package for video
    private static final short TYPE_TOGGLE_VIDEO = (short)0x0090;

    private static final short TYPE_EXIT = 0x009C;

    //状态消息的类型
    private static final short TYPE_SERCER_MESSAGE = (short) 0x0204;//客户端到服务器，服务器到管理平台都是用的相同的消息类型无法也无需区别

    // SERVER类型的定义与服务器一致，客户端请勿改动 end

    private ServerSession.SessionListener listener;
    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs this session; that thread must have a Looper, or the constructor throws.
     * message.what is a private code space. Each case calls the matching listener method, and
     * checks for a null listener only when the message is delivered, so messages queued before
     * setListener reach whichever listener is set at that moment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    if(listener != null){
                        listener.onClose();
                    }
                    break;
                case 1:
                    // Calls onStart only while stopped is false, and sets it to true first, so a
                    // repeated code 1 is ignored until something resets stopped.
                    if (listener != null && !stopped) {
                        stopped = true;
                        listener.onStart();
                    }
                    break;
                case 2:
                	if(listener != null){
                		listener.onResume();
                	}
                    break;
                case 3:
                    // The login fields travel in a Bundle because they do not fit into arg1, arg2
                    // and obj.
                    handleLoginResult(message);
                    break;
                case 4:
                	if(listener != null){
	                    byte[] data = (byte[]) message.obj;
	                    listener.onVoiceData(data);
                	}
                    break;
                case 5:
                	if(listener != null){
                		listener.onWaitAck();
                	}
                    break;
                case 6:
                	if(listener != null){
                		listener.onTimeSync();
                	}
                    break;
                case 7:
                    handleSupportInfo(message);
                    break;
                case 8:
                	if(listener != null){
                		listener.onSessionEnd();
                	}
                    break;
                case 9:
                	if(listener != null){
                		listener.onProviderReady();
                	}
                    break;
                case 10:
                	if(listener != null){
                		listener.onReady();
                	}
                    break;
                case 11:
                	if(listener != null){
                		listener.onInputMethod((String) message.obj);
                	}
                    break;
                case 12:
                	if(listener != null){
                		listener.onProviderAddress((String) message.obj, message.arg1);
                	}
                    break;
                case 13:
                	if(listener != null){
                		// dispatchVideoState packs the boolean as 1 or 0 in arg1, so any other
                		// value would read as false here.
                		boolean state = (message.arg1 == 1) ? true : false;
                		listener.onVideoState(state);
                	}
                    break;
                case 14:
                	if(listener != null){
                		// close runs before onProviderLeave, so the listener is told about the
                		// leave only after the session has been closed.
                		ServerSession.this.close();
                		listener.onProviderLeave();
                	}
                    break;
                case 15:
                	if(listener != null){
                		listener.onProviderReleased();
                	}
                    break;
                case 16:
                	if(listener != null){
                		listener.onWaitNotice();
                	}
                    break;
                case 17:
                    if(listener != null){
                        // arg1 holds the company code widened to int, and the cast back to short
                        // restores it, including negatives: a code of -2 becomes arg1 -2 and
                        // returns as short -2.
                        listener.onCompanyServer((short) message.arg1, (String) message.obj);
                    }
                    break;
                case 18:
                	if(listener != null){
                		listener.onStatusUpdate();
                	}
                	break;
                default:
                    break;
            }
        }
    };

    /**
     * Posts code 12, which ends in onProviderAddress; the port rides in arg1 and the address text
     * in obj.
     */
    private void dispatchProvider(String ip, int port) {
        Message message = handler.obtainMessage(12);
        message.obj = ip;
        message.arg1 = port;
        message.sendToTarget();
    }

    /**
     * Posts code 13 with the flag as 1 or 0, matching the arg1 test in the handler.
     */
    private void dispatchVideoState(boolean state) {
        Message message = handler.obtainMessage(13);
        message.arg1 = state ? 1 : 0;
        message.sendToTarget();
    }

    /**
     * Posts code 11; the decoded text goes to onInputMethod unchanged.
     */
    private void dispatchInputString(String inputString) {
        Message message = handler.obtainMessage(11);
        message.obj = inputString;
        message.sendToTarget();
    }

    /**
     * Posts code 7. The three Bundle keys must match those read by handleSupportInfo, or that side
     * gets 0 for every field.
     */
    private void postSupportInfo(int remoteInputMethod, int graphicScale, int maxSize) {
        Message message = handler.obtainMessage(7);
        Bundle data = new Bundle();
        data.putInt("remote_inputmethod", remoteInputMethod);
        data.putInt("graphic_scale", graphicScale);
        data.putInt("remote_max_size", maxSize);
        message.setData(data);
        message.sendToTarget();
    }

    /**
     * Reverses postLoginResult: a key that was omitted leaves provider and providerIp null and
     * scheme and osType at -1. A value of -1 decoded from the wire therefore reaches onLoginResult
     * exactly as an absent one would.
     */
    private void handleLoginResult(Message message) {
        if (message == null) {
            return;
        }
        Bundle data = message.getData();
        if (data == null) {
            return;
        }
        // postLoginResult always puts this key; if it were missing, Bundle.getShort would yield 0.
        short result = data.getShort("result");
        String provider = null;
        String providerIp = null;
        short scheme = -1;
        short osType = -1;
        if (data.containsKey("provider")) {
            provider = data.getString("provider");
        }
        if (data.containsKey("provider_ip")) {
            providerIp = data.getString("provider_ip");
        }
        if (data.containsKey("scheme")) {
            scheme = data.getShort("scheme");
        }
        if (data.containsKey("os_type")) {
            osType = data.getShort("os_type");
        }
        if (listener != null) {
            listener.onLoginResult(result, provider, providerIp, scheme, osType);
        }
    }
    
    /**
     * Posts code 17; the code is stored in arg1 as an int, and the handler casts it back to short.
     */
    private void postCompanyServer(short companyCode, String companyIp){
    	
        Message message = handler.obtainMessage(17);
        message.obj = companyIp;
        message.arg1 = companyCode;
        message.sendToTarget();
    }

    /**
     * Posts code 3. Fields at their "absent" value (null, or -1 for the shorts) are left out of
     * the Bundle, so handleLoginResult can tell them apart through containsKey.
     */
    private void postLoginResult(short result, String provider, String providerIp, short scheme, short osType) {
        Message message = handler.obtainMessage(3);
        Bundle data = new Bundle();
        data.putShort("result", result);
        if (provider != null) {
            data.putString("provider", provider);
        }
        if (providerIp != null) {
            data.putString("provider_ip", providerIp);
        }
        if (scheme != -1) {
            data.putShort("scheme", scheme);
        }
        if (osType != -1) {
            data.putShort("os_type", osType);
        }
        message.setData(data);
        message.sendToTarget();
    }

    /**
     * Thin public entry to SocketClient.connect; the reading and decoding that follow take place
     * in readMessage.
     */
    public void connectTo(String server, int port) {
        connect(server, port);
    }

    /**
     * Wraps the caller's bytes in a 6-byte header: type, then a big-endian length. For 300 bytes,
     * bytes 2 to 5 are 00 00 01 2C and the frame is 306 bytes. Null or empty input sends nothing.
     */
    public void sendData(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        byte[] sendData = new byte[data.length + 2 + 4];
        sendData[0] = (byte) (TYPE_SERVER_MESSAGE >> 8);
        sendData[1] = (byte) TYPE_SERVER_MESSAGE;
        int length = data.length;
        sendData[2] = (byte) (length >> 24);
        sendData[3] = (byte) (length >> 16);
        sendData[4] = (byte) (length >> 8);
        sendData[5] = (byte) length;
        System.arraycopy(data, 0, sendData, 6, length);
        sendMessageBySocket(sendData);
    }

    /**
     * Builds a 4-byte inner message (TYPE_IM_STATUS and then one of two 16-bit codes chosen by
     * able), and sendWithHeader wraps it in an outer frame declaring length 4, for 10 bytes in
     * all.
     */
    public void sendImStatus(boolean able) {
        logger.d("sendIMStatus isOpen = " + able);
        int send = able ? 0x0100 : 0x0101;
        byte[] data = new byte[4];
        data[0] = (byte) (TYPE_IM_STATUS >> 8);
        data[1] = (byte) TYPE_IM_STATUS;
        data[2] = (byte) (send >> 8);
        data[3] = (byte) send;
        sendWithHeader(data, 4);
	}

    /**
     * A fixed 12-byte frame: the outer type, a length of 6, a 16-bit code chosen by open, and then
     * four zero bytes, which make up the declared 6-byte body.
     */
    public void sendOpenCamera(boolean open) {
        logger.d("send open camera message to server : " + open);
        byte[] data = new byte[12];
        data[0] = (byte) (TYPE_SERVER_MESSAGE >> 8);
        data[1] = (byte) TYPE_SERVER_MESSAGE;
        data[2] = 0;
        data[3] = 0;
        data[4] = 0;
        data[5] = 6;
        int send = open ? 0x003C : 0x003B;
        data[6] = (byte) (send >> 8);
        data[7] = (byte) send;
        data[8] = 0;
        data[9] = 0;
        data[10] = 0;
        data[11] = 0;
        sendMessageBySocket(data);
	}
    
    public void sendToggleVideo(boolean open){
    	logger.d("sendToggleVideoMsg :" + open);
        int type;
        if(open){
            type = TYPE_TOGGLE_VIDEO;
        }else{
        	type = TYPE_TOGGLE_VIDEO + 1;
        }
        byte[] sendData = {};
        sendMessageBySocket(sendData);
    }
    
    public void sendFrameAck(int ackTag){
        byte[] sendData = {};
        sendMessageBySocket(sendData);
    }

	@Override
	protected void onStateChanged(int state) {
        handler.obtainMessage(state).sendToTarget();
	}
	 /**
     * 
     * <p>解析通过Socket接收到的消息
     * @param inputStream 读取到的消息流
     * @throws IOException
     */
	@Override
    protected boolean readMessage(InputStream inputStream) throws IOException{
		// Locking the stream keeps two callers from interleaving reads, which would split one
		// message's fields between them and desynchronize the framing.
		synchronized (inputStream) {
				int type = -1;
				int length = -1;
				logger.d("Thread " + Thread.currentThread().getName() + " decodeServerMessage");
				// Scratch buffers sized to the wire fields: b3 is reused for every 4-byte field
				// and b4 for every 2-byte field, so each value is decoded before the next read
				// overwrites it.
				byte[] b1 = new byte[2];
				byte[] b3 = new byte[4];
				byte[] b4 = new byte[2];
				byte[] b5 = new byte[16];
				byte[] b6 = new byte[50];
				// Every read below is checked, and a false from readFully makes readMessage return
				// false at once, so a partly read message is never dispatched.
				if (!readFully(inputStream, b1, 2)) {
					return false;
				}
				DeviceIdUtils device = new DeviceIdUtils();
				type = device.bytesToShort(b1, 0);
				logger.d("Incoming ServerMessage Type is:" + type);
				// type is a short widened to int, and every constant here is positive, so each
				// case matches the exact 16-bit value.
				switch (type) {
		              case TYPE_SERVER_RETURN_CLIENT_LOGIN:
		                  logger.d("TYPE_SERVER_RETURN_CLIENT_LOGIN");
		                  if (!readFully(inputStream, b3, 4)) {
		                      return false;
		                  }
		                  // length counts the bytes after the length field. Each field read below
		                  // is subtracted from it, and whatever is left over is skipped so the
		                  // next message starts at its own type.
		                  length = device.bytesToInt(b3, 0);
		                  if (!readFully(inputStream, b4, 2)) {
		                      return false;
		                  }
		                  short result = device.bytesToShort(b4, 0);
		                  length -= 2;
		                  logger.d("Incoming ServerMessage result is:" + result);
		                  String provider = null;
		                  String ip1 = null;
		                  short codingType = -1;
		                  short osType = -1;
		                  // result 3 carries the assigned provider's details
		                  if (result == 3) {
		                      // A result-3 body has 16 bytes of provider name, a 50-byte address
		                      // block, a 2-byte scheme, a 2-byte OS type and 4 more bytes, which
		                      // is 74 after the 2-byte result.
		                      if (!readFully(inputStream, b5, 16)) {
		                          return false;
		                      }
		                      // String.trim drops every char at or below U+0020, which includes
		                      // NUL padding, so a short name padded to 16 bytes comes out clean.
		                      provider = new String(b5).trim();
		                      logger.d("Incoming ServerMessage provider is:" + provider);
		                      length -= 16;
		                      if (!readFully(inputStream, b6, 50)) {
		                    	  logger.d("read provider ip error return.");
		                          return false;
		                      }
		                      length -= 50;
		                      byte pro_family = b6[0];
		                      // The address text occupies bytes 1 to 49 of the block and is
		                      // decoded with the platform charset. Cutting at the first '%' drops
		                      // any suffix such as an IPv6 zone index, so "fe80::1%wlan0" becomes
		                      // "fe80::1".
		                      String tagerIp = new String(b6, 1, 49).trim();
		                      ip1 = tagerIp.split("%")[0];
		                      logger.d("Incoming ServerMessage provider ip" + ip1);
		                      if (!readFully(inputStream, b4, 2)) {
		                          return false;
		                      }
		                      codingType = device.bytesToShort(b4, 0);
		                      logger.d("ScreenShot Capture Scheme is " + codingType);
		                      length -= 2;
		                      if (!readFully(inputStream, b4, 2)) {
		                          return false;
		                      }
		                      osType = device.bytesToShort(b4, 0);
		                      logger.d("Provider OS Type is " + osType);
		                      length -= 2;
		                      // Consumes the last 4 bytes of the provider block so that the skip
		                      // below starts at the right offset; their value is not interpreted.
		                      if(!readFully(inputStream, b3, 4)){
		                    	  return false;
		                      }
		                      length -= 4;
		                  }
		                  // Skips any bytes that length declares beyond the fields read. A
		                  // result-3 frame with length 80 leaves 80-2-74 = 4 to skip. If length
		                  // was smaller than what was read, it is negative here and nothing is
		                  // skipped.
		                  if(length > 0){
		                	  if(!skipFully(inputStream, length)){
		                        return false;
		                      }
		                  }
		                  // Sent for every result. Results other than 3 arrive with null strings
		                  // and -1 shorts.
		                  postLoginResult(result, provider, ip1, codingType, osType);

		                  break;
		              case TYPE_VIDEO_STATE:
		            	  // Reads one byte into b1[0] only; b1[1] still holds part of the type but
		            	  // is not read again. Exactly two bytes follow the type here.
		            	  if(!readFully(inputStream, b1, 1)){return false;}
		            	  int path = b1[0];
		            	  logger.d("Incoming ServerMessage path is:" + path);
		            	  byte[] buf = new byte[1];
		            	  if(!readFully(inputStream, buf, 1)){
		                      logger.d("read provider ip error return.");
		                      return false;
		                  }
		            	  int mode = buf[0];
		            	  logger.d("Incoming ServerMessage mode is:" + mode);
		                  // Only path 1 reaches the listener; other paths are consumed and
		                  // dropped, which keeps the stream aligned.
		                  if (path == 1) {
		                      dispatchVideoState(mode != 0);
		                   }
		                  break;
		              case TYPE_CLIENT_WAIT:
		                  onStateChanged(16);
		                  break;
		              case TYPE_SERCER_RUN_INFO:
		            	  // The run-info payload is skipped whole; only the code 18 notification
		            	  // goes out, and it carries no data.
		            	  if(!readFully(inputStream, b3, 4)){return false;}
		            	  length = device.bytesToInt(b3, 0);
		            	  if(length > 0){
		            		  if(!skipFully(inputStream, length)){
		            			  return false;
		            		  }
		            	  }
		            	  onStateChanged(18);
		                  break;
					  case TYPE_COMPANY_SERVER:
					      // No length field here: exactly 2 bytes of company code and a 50-byte
					      // address block follow, and the address is decoded as in the login
					      // reply.
					      if(!readFully(inputStream, b4, 2)){return false;}
					      short company_code = device.bytesToShort(b4, 0);
					      if(!readFully(inputStream, b6, 50)){logger.d("read company server ip error return.");
					      return false;}
					      byte family = b6[0];
					      String ip = new String(b6, 1, 49).trim();
					      ip = ip.split("%")[0];
					      logger.d("Incoming company server ip" + ip);
					      postCompanyServer(company_code, ip);
					      break;
		              case TYPE_TIME_SYNC:
		                  logger.d("get 0x45 -> " + System.currentTimeMillis());
		                  onStateChanged(6);
		                  break;
		              case TYPE_WAIT:
		                  onStateChanged(5);
		                  break;
		              // This type and the bare-coded ones below carry no payload, so they post
		              // their code without reading anything more.
		              case 0x004B:
		                  onStateChanged(9);
		                  break;
		              case TYPE_MY_SCREEN_INFO:
		            	  // With length 12, the body holds a 2-byte input method flag, a 2-byte
		            	  // scale and a 4-byte max size, which is 8 bytes, so 4 are skipped.
		            	  if(!readFully(inputStream, b3, 4)){return false;}
		            	  length = device.bytesToInt(b3, 0);
		            	  if(!readFully(inputStream, b4, 2)){return false;}
		            	  length -= 2;
		            	  short contentSubType = device.bytesToShort(b4, 0);
		            	  logger.d("support remote inputmethod : " + contentSubType);
		            	  
		            	  if(!readFully(inputStream, b4, 2)){return false;}
		            	  length -= 2;
		            	  short graphicScale = device.bytesToShort(b4, 0);
		            	  logger.d("support graphic scaled");
		            	  
		            	  if(!readFully(inputStream, b3, 4)){return false;}
		            	  int length1 = device.bytesToInt(b3, 0);
		            	  length -= 4;
		            	  
		            	  if(length > 0){
			            	  if(!skipFully(inputStream, length)){
			                        return false;
			                      }
		            	  }
		                  postSupportInfo(contentSubType, graphicScale, length1);
		                  break;
		              case TYPE_INPUT_METHOD_STRING:
		            	  logger.d("TYPE_INPUT_METHOD_STRING");
		            	  if(!readFully(inputStream, b3, 4)){return false;}
		            	  length = device.bytesToInt(b3, 0);
		            	  // readPayload returns null on a negative length or a short read, and
		            	  // either one makes readMessage return false.
		            	  byte[] msg = readPayload(inputStream, length);
		            	  if(msg == null){
		                      return false;
		                    }
		            	  // Decoded with the platform default charset, unlike sendLogin, which
		            	  // encodes its text as UTF-8.
		            	  dispatchInputString(new String(msg));
		            	  break;
		              case TYPE_PROVIDER_LEAVE:
		            	  	logger.d(" TYPE_PROVIDER_LEAVE");
		            	  	onStateChanged(14);
		                  break;
                    case TYPE_SERVER_RETURN_CLIENT_VOICE:
                        logger.d("TYPE_SERVER_RETURN_CLIENT_VOICE");
                        if(!readFully(inputStream, b3, 4)){return false;}
                        length = device.bytesToInt(b3, 0);
                        // The voice payload is copied into a new array of exactly length bytes,
                        // which becomes the obj of code 4.
                        byte[] b11 = readPayload(inputStream, length);
                        if(b11 == null){
                          return false;
                        }
                        postVoiceData(b11);
                        break;
		              case 0x0092:
		                  onStateChanged(10);
		                  break;
		              case TYPE_EXIT:
		            	  onStateChanged(15);
		            	  break;
		              case 0x00A1:
		            	  onStateChanged(8);
		                  break;
		              // A fixed 52-byte body: the same 50-byte address block as above, then a
		              // 2-byte port that is widened through shortToInt.
		              case TYPE_SERCER_MESSAGE:
		            	  byte[] addr = new byte[50];
		            	  if(!readFully(inputStream, addr, 50)){return false;}
		            	  byte addrFamily = addr[0];
		            	  String providerIp = new String(addr, 1, 49).trim().split("%")[0];
		            	  logger.d("Incoming ServerMessage providerIp is:" + providerIp);
		            	  byte[] portBytes = new byte[2];
		            	  if(!readFully(inputStream, portBytes, 2)){
		            		  logger.d("read provider ip error return.");
		            		  return false;
		            	  }
		            	  int port = device.shortToInt(device.bytesToShort(portBytes, 0));
		            	  logger.d("server return providerip:" + providerIp + " port:" + port);
		            	  dispatchProvider(providerIp, port);
		            	  break;
		              default:
		            	logger.f("Receive Message Type Error:"+ type);
		                // The stream goes to handleUnknownType to handle the unrecognized frame,
		                // and readMessage still returns true afterward.
		                handleUnknownType(inputStream);
		                break;
					}
					// true means one message was consumed; false comes only from a failed read, a
					// failed skip or a null payload.
					return true;
		}
	}

    /**
     * Reads exactly length bytes in chunks of at most 8192, so a large declared length grows the
     * buffer as data arrives instead of allocating it all at once. For 20000, it reads 8192, 8192
     * and 3616. A length of 0 yields an empty array.
     */
    private byte[] readPayload(InputStream inputStream, int length) throws IOException {
        if (length < 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            if (!readFully(inputStream, chunk, n)) {
                return null;
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Discards length bytes in chunks of at most 8192. The callers pass only positive lengths; a
     * negative one would make the array allocation throw NegativeArraySizeException.
     */
    private boolean skipFully(InputStream inputStream, int length) throws IOException {
        byte[] chunk = new byte[Math.min(length, 8192)];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            if (!readFully(inputStream, chunk, n)) {
                return false;
            }
            remaining -= n;
        }
        return true;
    }

    /**
     * Posts code 4; the handler passes the array to onVoiceData.
     */
    private void postVoiceData(byte[] rawData) {
        Message message = handler.obtainMessage(4);
        message.obj = rawData;
        message.sendToTarget();
    }

	 /**
	  * Like sendData, but the caller supplies the body length. contentLength must not exceed
	  * data.length, or arraycopy throws.
	  */
	 private void sendWithHeader(byte[] data, int contentLength) {
	        byte[] sendData = new byte[contentLength + 2 + 4];
	        sendData[0] = (byte) (TYPE_SERVER_MESSAGE >> 8);
	        sendData[1] = (byte) TYPE_SERVER_MESSAGE;
	        sendData[2] = (byte) (contentLength >> 24);
	        sendData[3] = (byte) (contentLength >> 16);
	        sendData[4] = (byte) (contentLength >> 8);
	        sendData[5] = (byte) contentLength;
	        System.arraycopy(data, 0, sendData, 6, contentLength);
	        sendMessageBySocket(sendData);
	    }

	 /**
	  * Bundle.getInt gives 0 for a missing key, so a key renamed on only one side shows up as 0
	  * and not as an error.
	  */
	 private void handleSupportInfo(Message message) {
	        Bundle data = message.getData();
	        if (data == null) {
	            return;
	        }
	        int remoteInputMethod = data.getInt("remote_inputmethod");
	        int graphicScale = data.getInt("graphic_scale");
	        int remoteMaxSize = data.getInt("remote_max_size");
	        if (listener != null) {
	            listener.onSupportInfo(remoteInputMethod, graphicScale, remoteMaxSize);
	        }
	    }
	 
	 public void sendWait() {
	        logger.d("send wait message to server");
	        byte[] sendData = {};
	        sendMessageBySocket(sendData);
	    }

	    public void sendNoWait() {
	        logger.d("send no wait message to server");
	        byte[] sendData = {};
	        sendMessageBySocket(sendData);
	    }
	    
	    public void sendHeartbeat(){
	    	logger.d("send heartbeat to server");
	        byte[] sendData = {};
	        sendMessageBySocket(sendData);
	    }
	    
	    /**
	     * A fixed 6-byte frame with no length field: the type, then tag and result as single
	     * bytes, then two zero bytes.
	     */
	    public void sendAudioDetect(byte tag, byte result){
	    	logger.d("sendAudioDetectResult path:" + tag + " mode:" + result);
	        byte[] sendData = {
	        		(byte) (TYPE_AUDIO_DETECT >> 8),
	        		(byte) (TYPE_AUDIO_DETECT),
	        		tag,
	        		result,
	        		(byte) 0,
	        		(byte) 0
	        };
	        sendMessageBySocket(sendData);
	    }

	 /**
	  * Passing null silences all callbacks, because every handler case checks for a null listener
	  * when the message is delivered.
	  */
	 public void setListener(ServerSession.SessionListener l) {
	        if (listener != l) {
	            listener = l;
	        }
	    }

    /**
     * Returns without sending if packageName or model is empty. clientInfo must be non-null, since
     * getBytes is called on it unchecked. UTF-8 is a charset every Java platform must support, so
     * the default-charset fallbacks are not reached in practice.
     */
    public void sendLogin(String packageName, String deviceId, String model, String os, String scale, String clientIp, String clientInfo) {
        logger.d("sendLoginMessage:" + packageName + "/" + deviceId + "/" + model + "/" + os + "/" + scale + "/" + clientIp + "/" + clientInfo);
        if (TextUtils.isEmpty(packageName)) {
            logger.f("PackageName is empty!");
            return;
        }
        if (TextUtils.isEmpty(model)) {
            logger.f("model is empty!");
            return;
        }
        DeviceIdUtils device = new DeviceIdUtils();
        byte[] idBytes = device.getPaddedBytes(deviceId, 32);
        byte[] packageBytes;
        try {
            packageBytes = packageName.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            packageBytes = packageName.getBytes();
        }
        byte[] modelBytes;
        try {
            modelBytes = model.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            modelBytes = model.getBytes();
        }
        byte[] userIdBytes = null;
        // The user id is read from a static field at call time; if it is empty, the frame carries
        // a zero length and no id bytes.
        String userId = CCHelperService.currentUserId;
        logger.d("login userId:" + userId);
        if (!StringUtils.isEmpty(userId)) {
            try {
                userIdBytes = userId.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                userIdBytes = userId.getBytes();
            }
        }
        // Fixed-width fields from getPaddedBytes are copied below as exactly 32, 18, 32 and 16
        // bytes, so each array must be at least that long.
        byte[] osBytes = device.getPaddedBytes(os, 32);
        byte[] deviceInfoBytes = device.getPaddedBytes(DisplayDeviceUtils.getDeviceInfo(), 18);
        byte[] clientIpBytes = device.getPaddedBytes(clientIp, 32);
        byte[] scaleBytes = device.getPaddedBytes(scale, 16);
        byte[] infoBytes;
        try {
            infoBytes = clientInfo.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            infoBytes = clientInfo.getBytes();
        }

        // The total comes to 162 fixed bytes plus the UTF-8 lengths of model, package, info and
        // user id. With a 7-byte package, a 2-byte model, empty info and no user id, length is 171
        // and the declared content length is 165.
        int length = packageBytes.length + 40 + 32 + modelBytes.length + 32 + 32 + 16 + 10 + infoBytes.length;
        if (userIdBytes != null) {
            length += userIdBytes.length;
        }
        byte[] send = new byte[length];
        //协议类型(大端的16位整型)
        send[0] = 11;
        send[1] = 1;
        //数据长度(大端的32位整型)
        int contentLength = length - 2 - 4;
        send[2] = (byte) (contentLength >> 24);
        send[3] = (byte) (contentLength >> 16);
        send[4] = (byte) (contentLength >> 8);
        send[5] = (byte) contentLength;
        // Fixed offsets: id at 6 to 37, os at 38 to 69, and device info at 70 to 87, which is why
        // the variable part starts at 88.
        System.arraycopy(idBytes, 0, send, 6, 32);
        System.arraycopy(osBytes, 0, send, 38, 32);
        System.arraycopy(deviceInfoBytes, 0, send, 70, 18);

        // Each variable field is a big-endian 32-bit byte count followed by that many bytes. The
        // counts are in bytes, not characters, so a two-character Chinese model name counts as 6.
        int pos = 88;
        int modelLength = modelBytes.length;
        send[pos++] = (byte) (modelLength >> 24);
        send[pos++] = (byte) (modelLength >> 16);
        send[pos++] = (byte) (modelLength >> 8);
        send[pos++] = (byte) modelLength;
        System.arraycopy(modelBytes, 0, send, pos, modelLength);
        pos += modelLength;

        int packageLength = packageBytes.length;
        send[pos++] = (byte) (packageLength >> 24);
        send[pos++] = (byte) (packageLength >> 16);
        send[pos++] = (byte) (packageLength >> 8);
        send[pos++] = (byte) packageLength;
        System.arraycopy(packageBytes, 0, send, pos, packageLength);
        pos += packageLength;

        int infoLength = infoBytes.length;
        send[pos++] = (byte) (infoLength >> 24);
        send[pos++] = (byte) (infoLength >> 16);
        send[pos++] = (byte) (infoLength >> 8);
        send[pos++] = (byte) infoLength;
        System.arraycopy(infoBytes, 0, send, pos, infoLength);
        pos += infoLength;

        int userIdLength;
        if (userIdBytes == null) {
            userIdLength = 0;
        } else {
            userIdLength = userIdBytes.length;
        }
        send[pos++] = (byte) (userIdLength >> 24);
        send[pos++] = (byte) (userIdLength >> 16);
        send[pos++] = (byte) (userIdLength >> 8);
        send[pos++] = (byte) userIdLength;
        if (userIdLength > 0) {
            System.arraycopy(userIdBytes, 0, send, pos, userIdLength);
        }
        pos += userIdLength;

        // The trailing fixed fields, client address (32 bytes) and scale (16 bytes), then 10
        // reserved zero bytes, which bring pos to exactly send.length.
        System.arraycopy(clientIpBytes, 0, send, pos, 32);
        pos += 32;
        System.arraycopy(scaleBytes, 0, send, pos, 16);
        pos += 16;
        // 10 reserved bytes
        for (int i = 0; i < 10; i++) {
            send[pos++] = 0;
        }
        sendMessageBySocket(send);
    }

    /**
     * Nests two frames. The outer TYPE_SERVER_MESSAGE length covers the inner 6-byte header plus
     * the voice bytes. For 320 bytes, the outer length is 326, the inner length is 320, and the
     * frame is 332 bytes.
     */
    public void sendVoiceData(byte[] voiceData) {
        if (voiceData == null || voiceData.length == 0) {
            return;
        }
        int length = voiceData.length;
        byte[] sendData = new byte[length + 12];
        sendData[0] = (byte) (TYPE_SERVER_MESSAGE >> 8);
        sendData[1] = (byte) TYPE_SERVER_MESSAGE;
        int outerLength = length + 6;
        sendData[2] = (byte) (outerLength >> 24);
        sendData[3] = (byte) (outerLength >> 16);
        sendData[4] = (byte) (outerLength >> 8);
        sendData[5] = (byte) outerLength;
        sendData[6] = (byte) (TYPE_SERVER_RETURN_CLIENT_VOICE >> 8);
        sendData[7] = (byte) TYPE_SERVER_RETURN_CLIENT_VOICE;
        int innerLength = voiceData.length;
        sendData[8] = (byte) (innerLength >> 24);
        sendData[9] = (byte) (innerLength >> 16);
        sendData[10] = (byte) (innerLength >> 8);
        sendData[11] = (byte) innerLength;
        System.arraycopy(voiceData, 0, sendData, 12, innerLength);
        sendMessageBySocket(sendData);
    }

    public void sendShareScreenReply(short result) {
        logger.d("send return message for sharedscreen :" + result);
        byte[] sendData = {};
        sendMessageBySocket(sendData);
    }

    /**
     * Implemented by the owner of this session; each method is called on the Handler's thread, in
     * response to the code posted for it.
     */
    public interface SessionListener {
        void onCompanyServer(short companyCode, String companyIp);

        void onStatusUpdate();

        void onTimeSync();

        void onVoiceData(byte[] data);

        void onStart();

        void onInputMethod(String inputString);

        void onSessionEnd();

        /**
         * Called from code 12, which readMessage posts for a TYPE_SERCER_MESSAGE frame, with the
         * address cut at '%' and the port as widened from the wire.
         */
        void onProviderAddress(String ip, int port);

        void onResume();

        void onProviderReady();

        void onReady();

        /**
         * The first two values are 16-bit wire fields widened to int; remoteMaxSize is the 32-bit
         * field.
         */
        void onSupportInfo(int remoteInputMethod, int graphicScale, int remoteMaxSize);

        void onVideoState(boolean state);

        void onProviderLeave();

        /**
         * provider and providerIp are null, and scheme and osType are -1, unless result is 3.
         */
        void onLoginResult(short result, String provider, String providerIp, short scheme, short osType);

        void onProviderReleased();

        void onWaitNotice();

        /**
         * Called for Handler code 0, which only onStateChanged can post.
         */
        void onClose();

        /**
         * Called for TYPE_WAIT frames, while TYPE_CLIENT_WAIT frames go to onWaitNotice.
         */
        void onWaitAck();
    }

}
