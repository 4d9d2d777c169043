/*
 * Empty class that implements the IAgreement marker interface and holds no state.
 */
package com.cc.tcpudp;

public class TcpClient implements IAgreement
{
}
