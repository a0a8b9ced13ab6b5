/*
 * Imports a flight plan file handed over as intent data into the shared Data plan arrays (names,
 * latitudes, longitudes, length, active leg), then hands control to MainActivity. The file is read
 * fully into memory and its format is chosen by content: XML (GPX route points, or a flight-plan
 * with waypoint and route-point tables) goes through a SAX handler, and a divelementsflightplanner
 * file is scanned tag by tag. In the scanned format, coordinates go through parseLatLonSkyDemon
 * and names come from nearby entries in the Database waypoint, navaid and airport tables.
 * Flash.flash_init and Database.dbInit run first so those lookups work, and a successful import
 * ends with a new serial, a write of the plan and a GUI refresh.
 */
package de.ralsafen.adlconnect;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ImportFPLActivity extends ActionBarActivity {
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to the instance being
	 * destroyed, so an older instance going away never clears a newer one.
	 */
	public static ImportFPLActivity importFPLActivity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		importFPLActivity = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(importFPLActivity == this){importFPLActivity = null;}
	}
	   
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    // getIntent() should always return the most recent
	    setIntent(intent);
	}	
	
	@Override
	protected void onResume() {
		super.onResume();

		// The import runs in onResume, so a file delivered through onNewIntent is handled on the
		// next resume from the intent stored by setIntent.
		Uri data = getIntent().getData();
		if(data!=null){
			try{
				Flash.flash_init(getApplicationContext());
				Database.dbInit();

				// read file
				InputStream in = this.getContentResolver().openInputStream(data);
				// The whole file is buffered so that its bytes can be sniffed as text and then
				// parsed a second time by SAX.
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
		        byte[] chunk = new byte[1024];
		        int n = 0;
		        try{
		            while((n = in.read(chunk)) != -1){
		                 bout.write(chunk, 0, n);
		            }
		        }finally{
		            in.close();
		        }
		        
                // This lowercased copy is used only to detect the format; the text branch decodes
                // the bytes again because its tag matching is case-sensitive.
                String fileContentAsStringLower = new String(bout.toByteArray(),"UTF-8").toLowerCase();
                
				// The XML markers are tested first, so a file that also contains the divelements
				// marker is still imported as XML; "<flight-plan " needs the trailing space.
				if((fileContentAsStringLower.indexOf("<gpx") >=0) || (fileContentAsStringLower.indexOf("<flight-plan ") >=0)){	
					// The plan is rebuilt from slot 0, and -1 means no active leg unless an rte
					// element supplies one.
					Data.fplLength = 0;
			        Data.fplActiveWpt = -1;					
			        
			        SAXParserFactory factory = SAXParserFactory.newInstance();
					SAXParser saxParser = factory.newSAXParser();
					InputStream bin = new ByteArrayInputStream(bout.toByteArray());
					DefaultHandler myHandler = new DefaultHandler () {

						// Holds the lowercased name of the element now open; it is cleared at
						// every end tag, so text that follows a closed child is not appended to
						// any field.
						String xmlCurrentElement="";
						
						// Each entry is {identifier, type, country code, lat, lon} as raw strings,
						// and route points are later resolved against this table.
						public ArrayList<String[]> waypoints=new ArrayList<String[]>();
						public String wptIdentifier;
						public String wptIdentifierSym;
						public String wptType;
						public String wptCountryCode;
						public String wptLat;
						public String wptLon;

						public String routeIdentifier;
						public String routeType;
						public String routeCountryCode;
						
						@Override
					    public void startElement(String s, String NOTUSED1, String element, Attributes attributeDict) throws SAXException {
							if(element.toLowerCase().equals("waypoint")){
								wptIdentifier="";
								wptIdentifierSym="";
								wptType="";
								wptCountryCode="";
								wptLat="";
								wptLon="";
							} else if(element.toLowerCase().equals("route-point")){
								routeIdentifier="";
								routeType="";
								routeCountryCode="";
							} else if(element.toLowerCase().equals("rte")){
								// The active leg is taken only when all three attributes are
								// present; a value that does not parse throws and ends the import
								// in the catch below.
								if((attributeDict.getValue("activeIndex") != null) && (attributeDict.getValue("activeStartLat") != null) && (attributeDict.getValue("activeStartLon") != null)){
									Data.fplActiveWpt = Integer.parseInt(attributeDict.getValue("activeIndex"));
									Data.fplActiveStartLat = Double.parseDouble(attributeDict.getValue("activeStartLat"));
									Data.fplActiveStartLon = Double.parseDouble(attributeDict.getValue("activeStartLon"));
								}
							} else if(element.toLowerCase().equals("rtept")){
								wptIdentifier="";
								wptIdentifierSym="";
								wptType="";
								wptCountryCode="";
								wptLat=attributeDict.getValue("lat").toString();
								wptLon=attributeDict.getValue("lon").toString();
							}
							xmlCurrentElement=element.toLowerCase();
					    }												
						
				        @Override
				        public void characters(char ch[], int start, int length) throws SAXException {
				        	if(xmlCurrentElement.equals("identifier")){
				        		wptIdentifier=wptIdentifier+new String(ch, start, length);
				        	} else if(xmlCurrentElement.equals("type")){
				        		wptType=wptType+new String(ch, start, length);
				        	} else if(xmlCurrentElement.equals("country-code")){
				        		wptCountryCode=wptCountryCode+new String(ch, start, length);
				        	} else if(xmlCurrentElement.equals("lat")){
				        		wptLat=wptLat+new String(ch, start, length);
				        	} else if(xmlCurrentElement.equals("lon")){
				        		wptLon=wptLon+new String(ch, start, length);
				        	} else if(xmlCurrentElement.equals("waypoint-identifier")){
				        		routeIdentifier=routeIdentifier+new String(ch, start, length);
				        	} else if(xmlCurrentElement.equals("waypoint-type")){
				        		routeType=routeType+new String(ch, start, length);
				        	} else if(xmlCurrentElement.equals("waypoint-country-code")){
				        		routeCountryCode=routeCountryCode+new String(ch, start, length);
				        	} else if(xmlCurrentElement.equals("name")){
				        		wptIdentifier=wptIdentifier+new String(ch, start, length);
				        	} else if(xmlCurrentElement.equals("sym")){
				        		wptIdentifierSym=wptIdentifierSym+new String(ch, start, length);
				        	}
				        }
					    
				        @Override
				        public void endElement(String s, String NOTUSED1, String element) throws SAXException {
							if(element.toLowerCase().equals("waypoint")){
								// A waypoint must be defined before any route point that uses it,
								// because route points are resolved when their own end tag is
								// reached.
								waypoints.add(new String[]{wptIdentifier,wptType,wptCountryCode,wptLat,wptLon});
								wptIdentifier="";
								wptIdentifierSym="";
								wptType="";
								wptCountryCode="";
								wptLat="";
								wptLon="";
							} else if(element.toLowerCase().equals("route-point")){
								// Takes the first waypoint whose identifier, type and country code
								// all match. A route point with no match is skipped, and the loop
								// does nothing once the plan is full.
								for(int i=0;(i<waypoints.size()) && (Data.fplLength<Data.fplMaxLength);i++){
									if(waypoints.get(i)[0].equals(routeIdentifier)){
										if(
												 (waypoints.get(i)[1].equals(routeType)) 
												 && (waypoints.get(i)[2].equals(routeCountryCode))
										){
											String name=routeIdentifier;
											// Example: "EDDF,X1" is cut to "EDDF," and becomes
											// "EDDF_".
											if(name.length() > 5){name=name.substring(0, 5);};
											name=Util.replace(name, ",", "_");		
											// Copies the name into the preallocated byte buffer of
											// the next free slot.
											Util.stringToByteNullTerminated(name, Data.fplNames[Data.fplLength]);
											Data.fplLat[Data.fplLength] = Double.parseDouble(waypoints.get(i)[3]);
											Data.fplLon[Data.fplLength] = Double.parseDouble(waypoints.get(i)[4]);
											Data.fplLength++;
											break;
										}
									}
								}
							} else if(element.toLowerCase().equals("rtept")){
								// Points past fplMaxLength are dropped; the fields are reset again
								// at the next rtept start tag anyway.
								if(Data.fplLength<Data.fplMaxLength){
									String name;
									// sym wins over name. Example: an empty sym with the name
									// "Frankfurt" gives "Frank", then "FRANK".
									if(wptIdentifierSym.length() > 0){
										name=wptIdentifierSym;
									} else {
										name=wptIdentifier;
									}
									if(name.length() > 5){name=name.substring(0, 5);};
									name=name.toUpperCase(); // we convert all waypoints to upper case!!!
									name=Util.replace(name, ",", "_");
									Util.stringToByteNullTerminated(name, Data.fplNames[Data.fplLength]);
									Data.fplLat[Data.fplLength] = Double.parseDouble(wptLat);
									Data.fplLon[Data.fplLength] = Double.parseDouble(wptLon);
									Data.fplLength= Data.fplLength + 1;
							        wptIdentifier="";
							        wptIdentifierSym="";
							        wptType="";
							        wptCountryCode="";
							        wptLat="";
							        wptLon="";
								}
							}
					    	xmlCurrentElement="";
					    }
					};
					saxParser.parse(bin, myHandler);	
					
					// The new serial is one above adlFPLSerial with a floor of 1: 0 or -1 give 1,
					// and 5 gives 6.
					MainActivity.fplSerial = Math.max(1,MainActivity.adlFPLSerial + 1);
					MainActivity.fplImportedFromFile = true;
					
					// write to FPL file
					Data.dataFPLWrite();
					// refresh gui !!!
					MainActivity.refreshAllADLGui();
				} else if((fileContentAsStringLower.indexOf("<divelementsflightplanner") >=0)){
					Data.fplLength = 0;
			        Data.fplActiveWpt = -1;						
			               
			        ArrayList<String> wptNames=new ArrayList<String>();
			        String fileContentAsString=new String(bout.toByteArray(),"UTF-8");

			        double wptLat=0;
			        double wptLon=0;
			        
			        // Splitting on '<' makes each token begin with a tag name. Attribute order
			        // matters because matching uses exact prefixes.
			        StringTokenizer t = new StringTokenizer(fileContentAsString, "<");
			        while( t.hasMoreTokens() ) {
			        	// a Level attribute (the FPL export writes one) stands before Start / To: drop it
			        	final String tag = t.nextToken().replaceFirst(" Level=\"[^\"]*\"", "");
			        	if(
			        		   tag.startsWith("PrimaryRoute Start=\"")
			        		|| tag.startsWith("PrimaryRoute CourseType=\"RhumbLine\" Start=\"")
			        		|| tag.startsWith("PrimaryRoute CourseType=\"GreatCircle\" Start=\"")
			        		|| tag.startsWith("RhumbLineRoute To=\"")
			        	){
			        		// Strips the matched prefix so the remainder starts with the
			        		// coordinate value. Quotes then become spaces, and the first two
			        		// tokens are taken as latitude and longitude.
			        		String tag2=tag;
			        		if(tag.startsWith("PrimaryRoute Start=\"")){tag2=tag.substring("PrimaryRoute Start=\"".length());}
			        		else if(tag.startsWith("PrimaryRoute CourseType=\"RhumbLine\" Start=\"")){tag2=tag.substring("PrimaryRoute CourseType=\"RhumbLine\" Start=\"".length());}
			        		else if(tag.startsWith("PrimaryRoute CourseType=\"GreatCircle\" Start=\"")){tag2=tag.substring("PrimaryRoute CourseType=\"GreatCircle\" Start=\"".length());}
			        		else {tag2=tag.substring("RhumbLineRoute To=\"".length());}

			        		tag2=Util.replace(tag2, "\"", " ");
			        		StringTokenizer t2 = new StringTokenizer(tag2, " ");
			        		// A tag with fewer than two tokens adds nothing.
			        		if (t2.countTokens() >= 2) {
				        		wptLat = parseLatLonSkyDemon(t2.nextToken());
				                wptLon = parseLatLonSkyDemon(t2.nextToken());		
				        		if(Data.fplLength < Data.fplMaxLength){
				        			String buffer;
				        			boolean wptFound = false;
				        			
                                    IntRef startIndex = new IntRef();
                                    IntRef stopIndex = new IntRef();
                                    
				        			// The fallback name is the one-based position with two digits:
				        			// slot 0 gives "01", and slot 11 gives "12".
				        			buffer=String.format(Locale.US,"%02d",Data.fplLength + 1);
				                    // Lookups widen in steps: waypoints within 0.0005 degrees,
				                    // then navaids within 0.001, then airports within 0.01. The
				                    // frame call limits the index range by longitude and the loop
				                    // checks latitude; with no break, the last match in the range
				                    // wins.
				                    Database.dbWptIterationFrame(
				                                  wptLon - 0.0005,
								                  wptLon + 0.0005,
								                  startIndex, stopIndex);							                	
									for (int i = startIndex.v; i < stopIndex.v; i++) {
										if (
												   (wptLat - 0.0005 <= Database.dbWptLatitude(i))
												&& (Database.dbWptLatitude(i) <= wptLat   + 0.0005)
										){
											buffer = Database.dbWptName(i);
											wptFound = true;
										}
									}
									
									if ( !wptFound ) {
				                        Database.dbNavIterationFrame(
		                                        wptLon - 0.001,
						                        wptLon + 0.001,
						                        startIndex, stopIndex);
				                        for (int i = startIndex.v; i < stopIndex.v; i++) {
											if (
													   (wptLat - 0.001 <= Database.dbNavLatitude(i))
													&& (Database.dbNavLatitude(i) <= wptLat   + 0.001)
											){
												buffer = Database.dbNavName(i);
												wptFound = true;
											}
										}
				                    }
									
                                    if ( !wptFound ) {
                                        Database.dbAptIterationFrame(
		                                        wptLon - 0.01,
						                        wptLon + 0.01,
						                        startIndex, stopIndex);
				                        for (int i = startIndex.v; i < stopIndex.v; i++) {
											if (
													   (wptLat - 0.01 <= Database.dbAptLatitude(i))
													&& (Database.dbAptLatitude(i) <= wptLat   + 0.01)
											){
												buffer = Database.dbAptName(i);
												wptFound = true;
											}
										}
                                     }
									
									// This applies only to an unmatched first point while no
									// active leg is set; every other point is added with its
									// database name or its numbered name.
									if((!wptFound) && ( (Data.fplLength == 0) && (Data.fplActiveWpt == -1) ) ){
										// unknown first point: use it as start of the active leg instead of a route entry
										Data.fplActiveWpt = Data.fplLength;
										Data.fplActiveStartLat = wptLat;
										Data.fplActiveStartLon = wptLon;
									}else{
										Util.stringToByteNullTerminated(buffer, Data.fplNames[Data.fplLength]);
										Data.fplLat[Data.fplLength] = wptLat;
										Data.fplLon[Data.fplLength] = wptLon;	       
					        			Data.fplLength++;										
									}
				        		}
			        		}
			        	}
			        }

					MainActivity.fplSerial = Math.max(1,MainActivity.adlFPLSerial + 1);
					MainActivity.fplImportedFromFile = true;
					
					// write to FPL file
					Data.dataFPLWrite();
					// refresh gui !!!
					MainActivity.refreshAllADLGui();
				}
			}catch(Exception exc){
				// Any read, parse or number failure stops the import at that point. Entries
				// already placed in Data stay in memory, but the write and the refresh are
				// skipped.
				Log.i("","",exc);
				// adl_fpl_.bin still holds the plan, and MainActivity reads it at its start below
				Toast.makeText(getApplicationContext(), "The flight plan file could not be read", Toast.LENGTH_LONG).show();
			}
		}
		// This always runs, with or without data and after success or failure, so this activity
		// never stays on screen.
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		this.finish();
	}

	/**
	 * Reads a hemisphere letter followed by DDMM and seconds for latitude, or DDDMM and seconds
	 * for longitude, and returns signed decimal degrees. Example: "N501230.00" gives 50 + 12/60 +
	 * 30/3600 = 50.2083, and "W0081230.00" gives -8.2083.
	 */
	public static double parseLatLonSkyDemon(String coordinate) {

        double retVal = 0.0;

        if (coordinate.length() >= 9) { // shorter strings are not valid coordinates
            double sign = 1.0;
            // check for negative coordinates
            if (coordinate.startsWith("S") || coordinate.startsWith("W")) {
                sign = -1.0;
            }
            boolean isLat = true;
            // Any first letter other than E or W is read as latitude, and only S and W make the
            // value negative.
            if (coordinate.startsWith("E") || coordinate.startsWith("W")) {
                isLat = false;
            }

            double degree = 0.0d;
            double minutes = 0.0d;
            double seconds = 0.0d;

            if (isLat) {
            	degree = Integer.parseInt(coordinate.substring(1,3));
            	minutes = Integer.parseInt(coordinate.substring(3,5));
            	seconds = Double.parseDouble(coordinate.substring(5, coordinate.length()));
            } else {
            	degree = Integer.parseInt(coordinate.substring(1,4));
            	minutes = Integer.parseInt(coordinate.substring(4,6));
            	seconds = Double.parseDouble(coordinate.substring(6, coordinate.length()));
            }
            retVal = sign * (degree + (minutes/60.0d) + (seconds/3600.0d));
        }

        return retVal;
    }
}
