/*
 * Receives UDP datagrams on port 4000 on a background thread, splits each into 0x7E-delimited
 * frames with gdl90ExtractFrame, and for frames starting 0x65 0x01 stores decoded roll and pitch
 * in MainActivity and refreshes its GUI. start must run before stop; stop closes the socket, which
 * makes the blocked receive throw and ends the thread through its catch.
 */
package de.ralsafen.adlconnect;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class GDL90Client {
	
	static DatagramSocket clientSocket;
	
	public static void start(){
		try{
		    clientSocket = new DatagramSocket(4000);
		    clientSocket.setReuseAddress(true);
		    
		    new Thread(){
		    	public void run(){
		    		try{
				    	byte[] receiveData = new byte[4096];
				    	DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
				    	while(true){
				    		clientSocket.receive(receivePacket);
				    		if(receivePacket.getLength()<=0)
				    			continue; // nothing received, wait for the next packet
				    		byte[] buf = receivePacket.getData();
					        
					        // check for attitude (roll/pitch) messages
				    		int offset = 0;
				    		while(offset<receivePacket.getLength()){
				    			IntRef ansRawDataPacketLen = new IntRef();
					    		IntRef ansBufferLen = new IntRef();
					    		byte[] ansBuffer1024 = new byte[1024];
					    		gdl90ExtractFrame(buf, offset, receivePacket.getLength()-offset, ansRawDataPacketLen, ansBuffer1024, ansBufferLen);
					    		// At least one byte is always consumed, so the loop moves forward
					    		// even over bytes that are not frame starts.
					    		offset += ansRawDataPacketLen.v;
					    		if(ansBufferLen.v>0){
						        	if((Util.byte2Int(ansBuffer1024[0])==0x65)&&(Util.byte2Int(ansBuffer1024[1])==0x01)){
						        		// signed 16-bit values in tenths of a degree
						        		int rollI = ((Util.byte2Int(ansBuffer1024[2])<<8) + Util.byte2Int(ansBuffer1024[3]));
						        		if(rollI>32767)
						        			rollI -= 65536;
						        		double rollD = (double)rollI / 10.d;
						        		int pitchI = ((Util.byte2Int(ansBuffer1024[4])<<8) + Util.byte2Int(ansBuffer1024[5]));
						        		if(pitchI>32767)
						        			pitchI -= 65536;
						        		double pitchD = (double)pitchI / 10.d;
						        		
						        		MainActivity.ahrsPitch = pitchD;
						        		MainActivity.ahrsRoll = rollD;
						        		
						        		MainActivity.refreshAllADLGui();
						        	}
					    		}
				    		}
				    	}
		    		}
		    		catch(Exception exc){
		    			Log.i("", "", exc);
		    		}
		    	}
		    }.start();
		}
		catch(Exception exc){
			Log.i("", "", exc);
		}
	}
	
	public static void stop(){
		try{
		    if(clientSocket!=null)
		    	clientSocket.close();
		}
		catch(Exception exc){
			Log.i("", "", exc);
		}
	}
	
	/**
	 * Unescapes one frame starting at rawDataOffset; ansRawDataPacketLen gets the bytes consumed
	 * including both flags, ansBufferLen the payload length. Example: 7E 0A 7D 5E 0B 0C 7E
	 * consumes 7 bytes; 7D 5E becomes 7E, giving four bytes, and dropping the two check bytes
	 * leaves payload 0A 7E.
	 */
	static void gdl90ExtractFrame(byte[] rawData, int rawDataOffset, int rawDataLen, IntRef ansRawDataPacketLen, byte[] ansBuffer1024, IntRef ansBufferLen){
		ansRawDataPacketLen.v = 1;
		ansBufferLen.v = 0;
		
		// A start byte other than the flag consumes just one byte and yields an empty frame.
		if(Util.byte2Int(rawData[rawDataOffset+0])!=0x7e)
			return;
					
		int i=1;
		while(i<rawDataLen){
			// copy the frame up to the closing flag byte, undoing the 0x7d escapes
			if(Util.byte2Int(rawData[rawDataOffset + i])==0x7e)
				break;
			else if(Util.byte2Int(rawData[rawDataOffset + i])==0x7d){
				i++;
				if(i>=rawDataLen)
					break;
				// Bytes beyond the buffer are counted but not stored, so the length exceeds the
				// buffer and the frame is rejected below.
				if(ansBufferLen.v<ansBuffer1024.length)
					ansBuffer1024[ansBufferLen.v] = (byte) (Util.byte2Int(rawData[rawDataOffset + i])^0x20);
				ansBufferLen.v++;
			}
			else{
				if(ansBufferLen.v<ansBuffer1024.length)
					ansBuffer1024[ansBufferLen.v] = rawData[rawDataOffset + i];
				ansBufferLen.v++;
			}
			i++;
		}
		ansRawDataPacketLen.v = i+1;
		// drop the two trailing check bytes; an unterminated or oversized frame yields nothing
		if((i<rawDataLen)&&(rawData[rawDataOffset + i]==0x7e)&&(ansBufferLen.v<=ansBuffer1024.length))
			ansBufferLen.v -= 2;
		else
			ansBufferLen.v = 0;
	}

}
