/*
 * Holds one fixed-width header of 64 bytes in nine fields, sent before each payload in the socket
 * exchanges of FileCommandThread. writePacket and readPacket move the fields in the same order and
 * sizes. lengthField carries the decimal byte count of the payload that writeString sends or that
 * the caller reads next. readPacket overwrites the fields in place, so a packet sent after a read
 * repeats the server's values in any field the caller did not fill again.
 */
package com.IxdeMex.login;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PacketBuffer
{
    public byte []commandCode; // 4+1
    /**
     * No caller in this code fills flag, so it goes out as zero until a readPacket stores the
     * server's value.
     */
    public byte []flag; // 1 
    public byte []lengthField; // 10+1
    public byte []userIdField; // 20+1
    public byte []clientName; // 16
    public byte []clientToken; // 6+1
    public byte []clientType; // 1
    public byte []clientMode; // 1
    public byte []clientFlag; // 1

    public PacketBuffer()
    {
        // New arrays start as zeros, so fields that are never filled are sent as zero bytes.
        commandCode = new byte[5];
        
        flag = new byte[1];
        
        lengthField = new byte[11];
        
        userIdField = new byte[21];
        
        clientName = new byte[16];
        
        clientToken = new byte[7];
        
        clientType = new byte[1];
                
        clientMode = new byte[1];                
        
        clientFlag = new byte[1];                
    }
    
    /**
     * Sends the payload as MS949 bytes, which matches the count from encodedLength, and flushes at
     * once.
     */
    public void writeString(DataOutputStream os, String sz) throws IOException
    {
          byte [] buffer;
          buffer=sz.getBytes("MS949");
          os.write(buffer, 0, buffer.length);
          // flush
          os.flush();
        Log.i("TCP", "addStreamWrite - data sent : " + sz);
    }
    
    /**
     * Blocks until all 64 header bytes arrive. readFully throws EOFException if the stream ends
     * first, leaving the fields partly overwritten.
     */
    public void readPacket(DataInputStream is)throws IOException
    {
          is.readFully(commandCode, 0, commandCode.length);
          is.readFully(flag,0, flag.length);                              
          is.readFully(lengthField,0, lengthField.length);                                                    
          is.readFully(userIdField, 0, userIdField.length);                       
          is.readFully(clientName, 0, clientName.length);                     
          is.readFully(clientToken, 0, clientToken.length);                 
          is.readFully(clientType, 0, clientType.length);                 
          is.readFully(clientMode, 0, clientMode.length);                 
          is.readFully(clientFlag, 0, clientFlag.length);                 
    }
    
    /**
     * Writes the header only, without flushing; the flush in the following writeString sends
     * header and payload together.
     */
    public void writePacket(DataOutputStream os)throws IOException
    {
        os.write(commandCode,0, commandCode.length);                                    
        os.write(flag, 0, flag.length);                                    
        os.write(lengthField, 0, lengthField.length);                                    
        os.write(userIdField, 0, userIdField.length);                                    
        os.write(clientName, 0, clientName.length);                                        
        os.write(clientToken, 0, clientToken.length);                                    
        os.write(clientType,0, clientType.length);                                    
        os.write(clientMode, 0, clientMode.length);                                    
        os.write(clientFlag, 0, clientFlag.length);                                    
    }
} // of PacketBuffer
