/*
 * Marker interface with no members, implemented by the TCP and UDP clients.
 */
package com.cc.tcpudp;

public interface IAgreement
{
}
