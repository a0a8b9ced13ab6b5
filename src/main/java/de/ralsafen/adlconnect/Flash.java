/*
 * Holds an image asset loaded once by flash_init into a static byte array, which must happen
 * before any read; the readers decode little-endian ints, doubles, unsigned 16-bit values and
 * zero-terminated fixed-width strings at byte offsets.
 */
package de.ralsafen.adlconnect;

import android.content.Context;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Flash {
	static byte[] flash;
	
	static void flash_init(Context context) throws IOException{
		if(flash==null){
			flash = Util.getData(context.getAssets().open("flash.bin"));
		}
	}
	
	static int flash_peek(int flash_addr, byte[] buffer, int length){
		System.arraycopy(flash, flash_addr, buffer, 0, length);
		return length;
	}
	
	static String flashReadStrTerminate(int offset, int length){
    	for(int i=0;i<length;i++)
    		if(flash[offset+i]==0x00)
    			return new String(flash, offset, i);
    	return new String(flash, offset, length);
    }
	static int flashReadInt(int offset){
    	ByteBuffer bb = ByteBuffer.wrap(flash, offset, 4);
    	bb.order(ByteOrder.LITTLE_ENDIAN);
    	return bb.getInt();
    }
	static int flashReadShort(int offset){
    	// The two bytes are padded with zero high bytes, so bytes FF FF read as 65535, never -1.
    	byte[] tmp = {flash[offset], flash[offset+1], 0x00, 0x00};
    	ByteBuffer bb = ByteBuffer.wrap(tmp, 0, 4);
    	bb.order(ByteOrder.LITTLE_ENDIAN);
    	return bb.getInt();
    }
    static double flashReadDouble(int offset){
    	ByteBuffer bb = ByteBuffer.wrap(flash, offset, 8);
    	bb.order(ByteOrder.LITTLE_ENDIAN);
    	return bb.getDouble();
    }
}
