/*
 * Builds a request frame as a string: a 4-byte big-endian id, a 1-byte route length, the route
 * bytes, then the JSON text of msg. A route longer than 255 characters throws RuntimeException
 * before any bytes are written.
 */
package com.jalvenix.tcp;

import org.json.JSONObject;

/**
 * 编码工具类 RoutePacket
 */
public class RoutePacketEncoder {

  private static final int HEADER_SIZE = 5;

  private static String bytesToString(byte[] value, int begin, int length) {
    StringBuffer sb = new StringBuffer();

    for (int i = begin; i < value.length && i < length; i++) {
      // Maps each signed byte to a char from 0 to 255, so byte -1 becomes (-1 + 256) % 256 = 255.
      char ch = Character.toChars((value[i] + 256) % 256)[0];
      sb.append(String.valueOf(ch));
    }

    return sb.toString();
  }

  public static String encode(int id, String route, JSONObject msg) {
    byte[] body;
    String jsonStr = msg.toString();
    if (route.length() > 255) {
      throw new RuntimeException("route max length is overflow.");
    }
    body = new byte[HEADER_SIZE + route.length()];
    int offset = 0;

    // The id is written high byte first, so id 258 gives the bytes 0, 0, 1, 2.
    body[offset] = (byte) ((id >> 24) & 0xFF);
    offset++;
    body[offset] = (byte) ((id >> 16) & 0xFF);
    offset++;
    body[offset] = (byte) ((id >> 8) & 0xFF);
    offset++;
    body[offset] = (byte) (id & 0xFF);
    offset++;

    body[offset] = (byte) (route.length() & 0xFF);
    offset++;

    for (int i = 0; i < route.length(); i++) {
      body[offset] = (byte) route.codePointAt(i);
      offset++;
    }

    return bytesToString(body, 0, body.length) + jsonStr;
  }

}
