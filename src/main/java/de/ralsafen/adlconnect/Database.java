/*
 * Reads four fixed-size record tables, airports, navaids, waypoints and places, straight out of
 * the Flash image at offsets that dbInit derives from the counts in a header, so dbInit must run
 * before any other method. Airports, navaids and waypoints are each followed by an index that
 * lists record numbers in name order; the *AlphaIndex methods search that index and the *Index
 * methods turn a match into a record number. The *IterationFrame methods assume records sorted by
 * longitude and narrow the index range for a longitude window, which dpAptIndexForPos then scans
 * for a latitude match. Failed lookups return -1.
 */
package de.ralsafen.adlconnect;

public class Database {
	static int databaseOffset = 0;
	
	/**
	 * dbAptCount starts at -1 as the not-yet-initialized marker, so dbInit reads the header only
	 * once.
	 */
	static int dbAptOffset, dbAptIndexOffset, dbAptCount=-1;
	static int dbNavOffset, dbNavIndexOffset, dbNavCount;
	static int dbWptOffset, dbWptIndexOffset, dbWptCount;
	static int dbPlcOffset, dbPlcCount;
	static void dbInit(){
		if(dbAptCount==-1){
    		dbAptCount = Flash.flashReadInt(databaseOffset+0);
			dbNavCount = Flash.flashReadInt(databaseOffset+4);
			dbWptCount = Flash.flashReadInt(databaseOffset+8);
			dbPlcCount = Flash.flashReadInt(databaseOffset+12);
			
			// The header is taken as 24 bytes, six 4-byte ints, of which the first four are the
			// counts; the tables follow back to back, the first three each trailed by its name
			// index.
			dbAptOffset = databaseOffset+6*4;
        	// Airport records are 41 bytes and index entries 2 bytes; with 100 airports the index
        	// starts at 24+4100 = 4124 and navaids at 4124+200 = 4324.
        	dbAptIndexOffset = dbAptOffset+dbAptCount*41;
        	dbNavOffset = dbAptIndexOffset+dbAptCount*2;
			// Navaid records are 50 bytes: name 3, type byte, country 2, description 28, then
			// latitude and longitude doubles.
			dbNavIndexOffset = dbNavOffset+dbNavCount*50;
			dbWptOffset = dbNavIndexOffset+dbNavCount*2;
        	// Waypoint records are 23 bytes, but their index entries are 4 bytes, read as ints by
        	// dbWptIndexRead.
        	dbWptIndexOffset = dbWptOffset+dbWptCount*23;
        	// Places have no name index, so their 31-byte records start right after the waypoint
        	// index.
        	dbPlcOffset = dbWptIndexOffset+dbWptCount*4;
    	}
	}
	
	static String dbAptName(int index){
		// Fields are fixed-width: the name occupies 4 bytes, ends early at a zero byte and has
		// surrounding whitespace trimmed.
		return Flash.flashReadStrTerminate(dbAptOffset+index*41+0, 4).trim();
	}
	/**
	 * type of the airport entry, taken from the low byte of its type field
	 */
	static int dbAptType(int index){
		return Flash.flashReadShort(dbAptOffset+index*41+4) % 0x100;
	}
	static String dbAptDescription(int index){
		return Flash.flashReadStrTerminate(dbAptOffset+index*41+5, 20).trim();
	}
	static double dbAptLatitude(int index){
		return Flash.flashReadDouble(dbAptOffset+index*41+25);
	}
	static double dbAptLongitude(int index){
		return Flash.flashReadDouble(dbAptOffset+index*41+33);
	}
	/**
	 * Maps a position in name order to a record number; the 2-byte entry is read unsigned, so it
	 * ranges 0 to 65535.
	 */
	static int dbAptIndexRead(int index){
		return Flash.flashReadShort(dbAptIndexOffset+index*2);
	}
	/**
	 * Records must be sorted by ascending longitude. Start ends at the highest index with
	 * longitude <= minLongitude, and stop ends at the lowest index with longitude >= maxLongitude.
	 * Both walks also stop at the ends of the table, index 0 and dbAptCount-1.
	 */
	static void dbAptIterationFrame(double minLongitude, double maxLongitude, IntRef startIndexR, IntRef stopIndexR){
		int startIndex = dbAptCount-1;
		int stopIndex = 0;
		
		
		
		int offset = 1;
		// Each round doubles offset while the record 2*offset back still lies above minLongitude,
		// then steps back by offset, so a long run of higher longitudes is skipped in a few probes
		// instead of one by one.
		while((startIndex>0)&&(dbAptLongitude(startIndex)>minLongitude)){
			offset = 1;
			while((2*offset<=startIndex)&&(dbAptLongitude(startIndex-2*offset)>minLongitude))
				offset *= 2;
			startIndex -= offset;
		}
		offset = 1;
		// Mirror of the walk above, moving stopIndex forward while longitudes stay below
		// maxLongitude.
		while((stopIndex<dbAptCount-1)&&(dbAptLongitude(stopIndex)<maxLongitude)){
			offset = 1;
			while((2*offset<=(dbAptCount-1-stopIndex))&&(dbAptLongitude(stopIndex+2*offset)<maxLongitude))
				offset *= 2;
			stopIndex += offset;
		}
		startIndexR.v = startIndex;
		stopIndexR.v = stopIndex;
	}
	
	
	/**
	 * Returns the position in name order, not the record number. Example with the match at
	 * position 5: steps of 1 reach 2, the name at 4 is still smaller so a step of 2 reaches 4, the
	 * one at 6 is not, so a step of 1 lands on 5 and the loop stops.
	 */
	static int dbAptAlphaIndex(String code){
		if(dbAptCount>0){
			int index = 0;
			int offset = 1;
			while((index<dbAptCount)&&(dbAptName(dbAptIndexRead(index)).compareTo(code)<0)){
				offset = 1;
				// exponential search step over the alphabetical index
				while((2*offset<=index)&&(2*offset+index < dbAptCount)&&(dbAptName(dbAptIndexRead(index+2*offset)).compareTo(code)<0))
					offset *= 2;
				index += offset;
			}
			
			// An exact, case-sensitive match is required; a code falling between two names stops
			// the walk at the larger one and fails here.
			if((index<dbAptCount)&&(code.compareTo(dbAptName(dbAptIndexRead(index)))==0))
				return index;
			else
				return -1;
		}
		else{
			return -1;
		}
	}
	static int dbAptIndex(String code){
		int index = dbAptAlphaIndex(code);
		if(index>=0)
			return dbAptIndexRead(index);
		else
			return -1;
	}
	/**
	 * The search frame is 2.5/cos(lat)/60 degrees of longitude on each side; at lat 60 that is
	 * about 0.0833 degrees. A latitude match must lie within 1/24 degree. Returns the first record
	 * that matches, or -1.
	 */
	static int dpAptIndexForPos(double latitude, double longitude){
		IntRef startIndex = new IntRef();
		IntRef stopIndex = new IntRef();
		if(dbAptCount>0){
			double frame_min_long = longitude - (2.5/Math.cos(Math.toRadians(latitude)))/60.0;
			double frame_max_long = longitude + (2.5/Math.cos(Math.toRadians(latitude)))/60.0;
			dbAptIterationFrame(frame_min_long, frame_max_long, startIndex, stopIndex);
			// The stop record itself is excluded, and the first latitude match in longitude order
			// wins, returned as a record number.
			for(int i=startIndex.v;i<stopIndex.v;i++)
				if(Util.epsilonEq(latitude, dbAptLatitude(i), 1.0/24.0))
					return i;
		}
		return -1;
	}
	
	static String dbNavName(int index){
		// Navaid names are 3 bytes wide; country codes below are not trimmed.
		return Flash.flashReadStrTerminate(dbNavOffset+index*50+0, 3).trim();
	}
	static int dbNavType(int index){
		return Flash.flashReadShort(dbNavOffset+index*50+3) % 0x100;
	}
	static String dbNavCountry(int index){
		return Flash.flashReadStrTerminate(dbNavOffset+index*50+4, 2);
	}
	static String dbNavDescription(int index){
		return Flash.flashReadStrTerminate(dbNavOffset+index*50+6, 28).trim();
	}
	static double dbNavLatitude(int index){
		return Flash.flashReadDouble(dbNavOffset+index*50+34);
	}
	static double dbNavLongitude(int index){
		return Flash.flashReadDouble(dbNavOffset+index*50+42);
	}
	static int dbNavIndexRead(int index){
		return Flash.flashReadShort(dbNavIndexOffset+index*2);
	}
	static void dbNavIterationFrame(double minLongitude, double maxLongitude, IntRef startIndexR, IntRef stopIndexR){
		int startIndex = dbNavCount-1;
		int stopIndex = 0;
		
		int offset = 1;
		while((startIndex>0)&&(dbNavLongitude(startIndex)>minLongitude)){
			offset = 1;
			while((2*offset<=startIndex)&&(dbNavLongitude(startIndex-2*offset)>minLongitude))
				offset *= 2;
			startIndex -= offset;
		}
		offset = 1;
		while((stopIndex<dbNavCount-1)&&(dbNavLongitude(stopIndex)<maxLongitude)){
			offset = 1;
			while((2*offset<=(dbNavCount-1-stopIndex))&&(dbNavLongitude(stopIndex+2*offset)<maxLongitude))
				offset *= 2;
			stopIndex += offset;
		}
		startIndexR.v = startIndex;
		stopIndexR.v = stopIndex;
	}
	static int dbNavAlphaIndex(String code){
		// Unlike dbAptAlphaIndex there is no count check, but with dbNavCount 0 the loop is
		// skipped and -1 is returned.
		int index = 0;
		int offset = 1;
		while((index<dbNavCount)&&(dbNavName(dbNavIndexRead(index)).compareTo(code)<0)){
			offset = 1;
			// exponential search step over the alphabetical index
			while((2*offset<=index)&&(2*offset+index < dbNavCount)&&(dbNavName(dbNavIndexRead(index+2*offset)).compareTo(code)<0))
				offset *= 2;
			index += offset;
		}
		if((index<dbNavCount)&&(code.compareTo(dbNavName(dbNavIndexRead(index)))==0))
			return index;
		else
			return -1;
	}
	static int dbNavIndex(String code){
		int index = dbNavAlphaIndex(code);
		if(index>=0)
			return dbNavIndexRead(index);
		else
			return -1;
	}
	
	static String dbWptName(int index){
		return Flash.flashReadStrTerminate(dbWptOffset+index*23+0, 5).trim();
	}
	static String dbWptCountry(int index){
		return Flash.flashReadStrTerminate(dbWptOffset+index*23+5, 2);
	}
	static double dbWptLatitude(int index){
		return Flash.flashReadDouble(dbWptOffset+index*23+7);
	}
	static double dbWptLongitude(int index){
		return Flash.flashReadDouble(dbWptOffset+index*23+15);
	}
	static int dbWptIndexRead(int index){
		// Waypoint index entries are 4-byte little-endian ints.
		return Flash.flashReadInt(dbWptIndexOffset+index*4);
	}
	static void dbWptIterationFrame(double minLongitude, double maxLongitude, IntRef startIndexR, IntRef stopIndexR){
		int startIndex = dbWptCount-1;
		int stopIndex = 0;
		
		int offset = 1;
		while((startIndex>0)&&(dbWptLongitude(startIndex)>minLongitude)){
			offset = 1;
			while((2*offset<=startIndex)&&(dbWptLongitude(startIndex-2*offset)>minLongitude))
				offset *= 2;
			startIndex -= offset;
		}
		offset = 1;
		while((stopIndex<dbWptCount-1)&&(dbWptLongitude(stopIndex)<maxLongitude)){
			offset = 1;
			while((2*offset<=(dbWptCount-1-stopIndex))&&(dbWptLongitude(stopIndex+2*offset)<maxLongitude))
				offset *= 2;
			stopIndex += offset;
		}
		startIndexR.v = startIndex;
		stopIndexR.v = stopIndex;
	}
	static int dbWptAlphaIndex(String code){
		int index = 0;
		int offset = 1;
		while((index<dbWptCount)&&(dbWptName(dbWptIndexRead(index)).compareTo(code)<0)){
			offset = 1;
			// exponential search step over the alphabetical index
			while((2*offset<=index)&&(2*offset+index < dbWptCount)&&(dbWptName(dbWptIndexRead(index+2*offset)).compareTo(code)<0))
				offset *= 2;
			index += offset;
		}
		if((index<dbWptCount)&&(code.compareTo(dbWptName(dbWptIndexRead(index)))==0))
			return index;
		else
			return -1;
	}
	static int dbWptIndex(String code){
		int index = dbWptAlphaIndex(code);
		if(index>=0)
			return dbWptIndexRead(index);
		else
			return -1;
	}
	
	static int dbPlcType(int index){
		// Place records are 31 bytes: type byte, 14-byte description, then latitude and longitude
		// doubles.
		return Flash.flashReadShort(dbPlcOffset+index*31+0) % 0x100;
	}
	static String dbPlcDescription(int index){
		return Flash.flashReadStrTerminate(dbPlcOffset+index*31+1, 14).trim();
	}
	
	static double dbPlcLatitude(int index){
		return Flash.flashReadDouble(dbPlcOffset+index*31+15);
	}
	static double dbPlcLongitude(int index){
		double longitude = Flash.flashReadDouble(dbPlcOffset+index*31+23);
		longitude = Flash.flashReadDouble(dbPlcOffset+index*31+23);
		return longitude;
	}
	
	/**
	 * Both bounds are shifted below 180 before comparing. As in the other frames, both walks also
	 * stop at the ends of the table, index 0 and dbPlcCount-1.
	 */
	static void dbPlcIterationFrame(double minLongitude, double maxLongitude, IntRef startIndexR, IntRef stopIndexR){
		while(minLongitude>=180)
			minLongitude-=360;
		while(maxLongitude>=180)
			maxLongitude-=360;
		
		// Results are written straight into the IntRefs while walking, not kept in locals as in
		// the other frames.
		startIndexR.v = dbPlcCount-1;
		stopIndexR.v = 0;
		
		int offset = 1;
		while((dbPlcLongitude(startIndexR.v)>minLongitude)&&(startIndexR.v>0)){
			offset = 1;
			while((2*offset<=startIndexR.v)&&(dbPlcLongitude(startIndexR.v-2*offset)>minLongitude))
				offset *= 2;
			startIndexR.v -= offset;
		}
		offset = 1;
		while((dbPlcLongitude(stopIndexR.v)<maxLongitude)&&(stopIndexR.v<dbPlcCount-1)){
			offset = 1;
			while((2*offset<=(dbPlcCount-1-stopIndexR.v))&&(dbPlcLongitude(stopIndexR.v+2*offset)<maxLongitude))
				offset *= 2;
			stopIndexR.v += offset;
		}
	}
}
