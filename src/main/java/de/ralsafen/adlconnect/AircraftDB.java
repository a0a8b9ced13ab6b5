/*
 * Loads a CSV asset once, when the class is first used, into a static table keyed by the integer
 * value of each row's hexadecimal first field, and answers registration, type and operator lookups
 * from fixed columns of that row. Loading is skipped when MainActivity.isLowPerformance() is true,
 * so the table stays empty and every getter returns null.
 */
package de.ralsafen.adlconnect;

import android.util.Log;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class AircraftDB {
	
	static Hashtable<Integer, String[]> dictionary = new Hashtable<Integer, String[]>();
	
	static{
		if(!MainActivity.isLowPerformance()){
			try{
				byte[] fileContents = Util.getData(MainActivity.mainActivity.getApplicationContext().getAssets().open("aircraft_db.csv"));
				String fileContentsStr = new String(fileContents);
				// Turning CR into LF lets CRLF and CR-only files split the same way;
				// StringTokenizer skips the empty tokens this creates.
				fileContentsStr = Util.replace(fileContentsStr, "\r", "\n");
				StringTokenizer lines = new StringTokenizer(fileContentsStr, "\n");
				// Discards the header row.
				lines.nextToken();
				while(lines.hasMoreTokens()){
					String line = lines.nextToken();
					if(line.length()>0){
						// An empty field keeps its column; missing trailing fields become "", so a
						// known code never yields a null field.
						String[] fields = line.split(",", -1);
						String[] entry = new String[5];
						for(int i=0;i<entry.length;i++)
							if(i<fields.length)
								entry[i] = fields[i];
							else
								entry[i] = "";
						
						int hexcode = Integer.parseInt(entry[0], 16);
						dictionary.put(hexcode, entry);
					}
				}
			}
			catch(Exception exc){
				Log.i("", "", exc);
			}
		}
	}
	
	public static String getRegistration(int hexcode){
		String[] entry = dictionary.get(hexcode);
		if(entry!=null)
			return entry[1].toUpperCase();
		else
			return null;
	}
	
	public static String getType(int hexcode){
		String[] entry = dictionary.get(hexcode);
		if(entry!=null)
			return entry[3];
		else
			return null;
	}
	
	public static String getOperator(int hexcode){
		String[] entry = dictionary.get(hexcode);
		if(entry!=null)
			return entry[4];
		else
			return null;
	}
	
}
