/*
 * Reads bits most-significant first from a byte array starting at a byte offset; readBits packs n
 * bits with the first as highest (bits 1,0,1 give 5).
 */
package de.ralsafen.adlconnect;

public class BitInputBuffer {
	
	byte[] buffer;
	int offset;
	int bufferBitOffset = 0;
	
	public BitInputBuffer(byte[] buffer, int offset){
		this.buffer = buffer;
		this.offset = offset;
	}
	
	public int readBit(){
		int ans = (Util.byte2Int(buffer[offset + bufferBitOffset/8]) >> (7-bufferBitOffset%8)) & 0x1;
		bufferBitOffset++;
		return ans;
	}
	
	public int readBits(int bits){
		int ans = 0;
		for(int i=0;i<bits;i++)
			ans += readBit() << (bits - 1 - i);
		return ans;
	}
	
	public void resetPointer(){
		bufferBitOffset = 0;
	}

}
