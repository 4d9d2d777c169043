/*
 * Sends a string as a single UDP datagram to one fixed host and port, with an 8-byte binary header
 * in front of it. A static initializer resolves the host and opens one shared DatagramSocket when
 * the class loads. send checks both, builds the bytes through addHeadForByte and, for the NONE
 * type, passes them to sendDatagramPacket. Every failure is caught and printed, so callers get no
 * error signal.
 */
package com.cc.tcpudp;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class UdpClient implements IAgreement {
    /**
     * The ordinal of each constant is written as the header's version byte, so NONE is 0 and
     * SELECTIVE_REPEAT is 3; reordering the constants changes the bytes on the wire.
     */
    public enum SEND_TYPE {
        NONE, STOP_AND_WAIT, GO_BACK_N, SELECTIVE_REPEAT
    }

    private static final String tag = "UdpClient--->";
    private static final String receiveHost = "udp.example";
    private static final int receivePort = 999;

    static private DatagramSocket dataSocket = null;
    static private InetAddress receiveAddress = null;

    static {
        // If resolution fails, the address stays null and send drops every message. The socket is
        // created in its own try, so a failure in one step does not skip the other.
        try {
            receiveAddress = (InetAddress.getByName(receiveHost));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        try {
            dataSocket = new DatagramSocket();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void send(String content, SEND_TYPE st) {
        // Empty content is dropped along with a missing socket or address, so a packet is never
        // built around a zero-length payload.
        if (content == null || content.length() == 0 || dataSocket == null
                || receiveAddress == null)
            return;

        try {
            // 取得带协议头的数组
            byte[] rByte = content.getBytes();
            byte[] sendData = addHeadForByte(rByte, st);

            if (sendData == null || sendData.length == 0)
                return;

            if (st == SEND_TYPE.NONE)
                sendDatagramPacket(sendData);
            else if (st == SEND_TYPE.STOP_AND_WAIT) {
            } else if (st == SEND_TYPE.SELECTIVE_REPEAT) {
            } else if (st == SEND_TYPE.GO_BACK_N) {
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes head 0, the version, command 0, sequence 1 and the payload length as big-endian
     * fields, 8 bytes before the payload. For "hi" with NONE the result is 00 00 00 00 00 01 00 02
     * followed by the two bytes, 10 bytes in all. The short cast keeps only the low 16 bits, so a
     * payload over 32767 bytes writes a negative length.
     */
    private static byte[] addHeadForByte(byte[] rByte, SEND_TYPE st) {
        byte[] sendData = null;
        DataOutputStream dos1 = null;
        try {
            byte vHead = 0;
            byte vVersion = (byte) st.ordinal();
            short vCommand = 0;
            short vSequence = 1;
            short vLength = (short) rByte.length;

            ByteArrayOutputStream dos = new ByteArrayOutputStream();
            dos1 = new DataOutputStream(dos);
            dos1.writeByte(vHead);
            dos1.writeByte(vVersion);
            dos1.writeShort(vCommand);
            dos1.writeShort(vSequence);
            dos1.writeShort(vLength);
            dos1.write(rByte);
            dos1.flush();
            dos1.close();
            if (dos != null)
                dos.close();
            // Reading the buffer after close works because closing a ByteArrayOutputStream has no
            // effect.
            sendData = dos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dos1 != null) {
                try {
                    dos1.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sendData;
    }

    private static void sendDatagramPacket(byte[] sendData) {
        try {

            DatagramPacket dp = new DatagramPacket(sendData, 0,
                    sendData.length, receiveAddress, receivePort);
            dataSocket.send(dp);
            Log.e(tag, "time=" + System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
