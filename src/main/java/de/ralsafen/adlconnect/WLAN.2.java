package de.ralsafen.adlconnect;
import java.util.ArrayList;

public class WLAN extends Thread {
	////////////////////WLAN-Variablen//////////////////////////////////////////////
	
	//Message Warteschlangen
	static ArrayList<byte[]> msgQueueAction = new ArrayList<byte[]>();		//Warteschlange Aktionen

	/**
	 * The first answer whose IMEI differs from this stored value triggers resetSerials and then
	 * becomes the value compared against.
	 */
	static String lastIMEI = "";
	/**
	 * Starting at -1 means the first uptime parsed (0 or more) is never less than this, so the
	 * first answer cannot trigger a reset through uptime. Only the IMEI check can.
	 */
	static int lastUptime = -1;		//Markierung dass die ADL gerade erst zugeschaltet wurde
	
	/**
	 * Parses one comma separated STATE answer and copies its fields into the static fields of
	 * MainActivity. The field count alone selects the layout. Integer.parseInt and
	 * Double.parseDouble throw NumberFormatException on a malformed field, and substring throws
	 * StringIndexOutOfBoundsException on a short RSSI field. The exception leaves the method at
	 * that field. Fields assigned before it keep their new values, later ones keep their old
	 * values, and the timeout reset and GUI refresh at the end are skipped.
	 */
	public void readState(String stateString) throws Exception {
		// String.split with no limit drops trailing empty fields, so an answer ending in commas,
		// such as "STATE,5,x,,", yields fewer parts than it has commas. That count then selects a
		// different format branch, or the fallback branch.
		String subStrings[] = stateString.split(",");		//Substrings isolieren
		// The length check is needed because split can return an empty array. For example,
		// ",".split(",") has length 0 and [0] would throw. The match is exact and case sensitive:
		// "state" or " STATE" in the first field leaves every value, the timeout and the GUI
		// untouched.
		if (subStrings.length>0 && subStrings[0].equals((String)"STATE")) {
			// Six-field layout: index 3 is adlType, index 4 the message serial and index 5 the
			// flash offset. It carries no IMEI, so no serial reset happens on this path.
			if (subStrings.length == 6) {
				// The timestamp is written before any field is parsed, so it advances even if a
				// later parse throws.
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				MainActivity.adlType = Integer.parseInt(subStrings[3]);		//ADL Modell
				MainActivity.adlMessageSerial = Integer.parseInt(subStrings[4]);  //Seriennummer der aktuellen Nachricht
				// The 6-field branch sets neither gpsSource nor ahrsState.
				MainActivity.adlFlashOffset = Integer.parseInt(subStrings[5]);		//Leerer Speicher auf dem Flash
			} else if (subStrings.length == 28) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				MainActivity.adlIMEI = subStrings[3];						//ADL IMEI-Nummer
				MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[4]);		//Empfangsst?rke der Iridium-Verbindung
				// The 28- and 29-field layouts do not carry a zero counter. It is set to 999 when
				// the bars are 0 and left unchanged otherwise.
				if (MainActivity.dataIridiumSignalQualityBars == 0) MainActivity.dataIridiumSignalQualityBars0Count = 999;		//Wenn Verbindung abgebrochen, sofort auf 0 gehen lassen.
				MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[5]);			//Genauigkeit der GPS-Loesung
				MainActivity.gpsSatellites = Integer.parseInt(subStrings[6]);					//Anzahl der Satelliten in Sicht
				// Double.parseDouble always expects a dot as the decimal separator, independent of
				// the device locale.
				MainActivity.gpsLatitude = Double.parseDouble(subStrings[7]);					//GPS-Position
				MainActivity.gpsLongitude = Double.parseDouble(subStrings[8]);					//GPS-Position
				MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[9]);			//GPS-Position
				MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[10]);						//Flugbahn
				MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[11]);				//Geschwindigkeit
				MainActivity.gpsUTCYear = Integer.parseInt(subStrings[12]);						//UTC
				MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[13]);						//UTC
				MainActivity.gpsUTCDay = Integer.parseInt(subStrings[14]);						//UTC
				MainActivity.gpsUTCHour = Integer.parseInt(subStrings[15]);						//UTC
				MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[16]);					//UTC
				MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[17]);					//UTC
				MainActivity.sbdMode = Integer.parseInt(subStrings[18]);							//SBD Modus
				MainActivity.sbdRequestState = Integer.parseInt(subStrings[19]);					//SBD Request Status
				// Any value above 0 enables tracking, while 0 and negative values disable it.
				MainActivity.trackingActivated = (Integer.parseInt(subStrings[20]) > 0 ? true : false);			//Tracking aktiviert
				MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[21]);			//Seriennummern
				MainActivity.adlFPLSerial = Integer.parseInt(subStrings[22]);					//Seriennummern
				MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[23]);				//Seriennummern
				MainActivity.adlSatSerial = Integer.parseInt(subStrings[24]);					//Seriennummern
				MainActivity.adlInboxSerial = Integer.parseInt(subStrings[25]);					//Seriennummern
				MainActivity.adlMessageSerial = Integer.parseInt(subStrings[26]);				//Seriennummern
				MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[27]);			//Seriennummern
				// Runs after all serials of this answer are stored. lastIMEI is updated only
				// inside the branch, so the reset happens once per change of IMEI.
				if (!lastIMEI.equals(MainActivity.adlIMEI)) {									//Neue Karte: Neustart von 1
					MainActivity.resetSerials();
					lastIMEI = MainActivity.adlIMEI;
				}
				// Every full layout sets gpsSource to 0, whatever the answer contains.
				MainActivity.gpsSource = 0;		//TODO: Anpassen
				// Layouts before 44 fields carry no AHRS data, so the state is forced to 0 on
				// every such answer.
				MainActivity.ahrsState = 0;
			} else if (subStrings.length == 29) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				MainActivity.adlIPadSoftwareComVersion = Integer.parseInt(subStrings[3]);		//iPad App Software-Version Commands (ganze Zahl)
				MainActivity.adlIMEI = subStrings[4];						//ADL IMEI-Nummer
				MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[5]);		//Empfangsst?rke der Iridium-Verbindung
				if (MainActivity.dataIridiumSignalQualityBars == 0) MainActivity.dataIridiumSignalQualityBars0Count = 999;		//Wenn Verbindung abgebrochen, sofort auf 0 gehen lassen.
				MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[6]);			//Genauigkeit der GPS-Loesung
				MainActivity.gpsSatellites = Integer.parseInt(subStrings[7]);					//Anzahl der Satelliten in Sicht
				MainActivity.gpsLatitude = Double.parseDouble(subStrings[8]);					//GPS-Position
				MainActivity.gpsLongitude = Double.parseDouble(subStrings[9]);					//GPS-Position
				MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[10]);			//GPS-Position
				MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[11]);						//Flugbahn
				MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[12]);				//Geschwindigkeit
				MainActivity.gpsUTCYear = Integer.parseInt(subStrings[13]);						//UTC
				MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[14]);						//UTC
				MainActivity.gpsUTCDay = Integer.parseInt(subStrings[15]);						//UTC
				MainActivity.gpsUTCHour = Integer.parseInt(subStrings[16]);						//UTC
				MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[17]);					//UTC
				MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[18]);					//UTC
				MainActivity.sbdMode = Integer.parseInt(subStrings[19]);							//SBD Modus
				MainActivity.sbdRequestState = Integer.parseInt(subStrings[20]);					//SBD Request Status
				MainActivity.trackingActivated = (Integer.parseInt(subStrings[21]) > 0 ? true : false);			//Tracking aktiviert
				MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[22]);			//Seriennummern
				MainActivity.adlFPLSerial = Integer.parseInt(subStrings[23]);					//Seriennummern
				MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[24]);				//Seriennummern
				MainActivity.adlSatSerial = Integer.parseInt(subStrings[25]);					//Seriennummern
				MainActivity.adlInboxSerial = Integer.parseInt(subStrings[26]);					//Seriennummern
				MainActivity.adlMessageSerial = Integer.parseInt(subStrings[27]);				//Seriennummern
				MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[28]);			//Seriennummern
				if (!lastIMEI.equals(MainActivity.adlIMEI)) {									//Neue Karte: Neustart von 1
					MainActivity.resetSerials();
					lastIMEI = MainActivity.adlIMEI;
				}
				MainActivity.gpsSource = 0;		//TODO: Anpassen
				MainActivity.ahrsState = 0;
			} else if (subStrings.length == 30) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				// Version gate. If the command version in the answer is above the highest one this
				// layout is known for, only the timestamp and the two version fields are taken.
				// All other values keep what the previous answer left. For example, 30 fields with
				// command version 17 update only indexes 1 and 2.
				if (MainActivity.adlSoftwareComVersion <= 16) {			//Felder nur fuer bekannte Command-Versionen auswerten
					MainActivity.adlIPadSoftwareComVersion = Integer.parseInt(subStrings[3]);		//iPad App Software-Version Commands (ganze Zahl)
					MainActivity.adlIMEI = subStrings[4];						//ADL IMEI-Nummer
					MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[5]);		//Empfangsst?rke der Iridium-Verbindung
					if (MainActivity.dataIridiumSignalQualityBars == 0) MainActivity.dataIridiumSignalQualityBars0Count = 999;		//Wenn Verbindung abgebrochen, sofort auf 0 gehen lassen.
					MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[6]);			//Genauigkeit der GPS-Loesung
					MainActivity.gpsSatellites = Integer.parseInt(subStrings[7]);					//Anzahl der Satelliten in Sicht
					MainActivity.gpsLatitude = Double.parseDouble(subStrings[8]);					//GPS-Position
					MainActivity.gpsLongitude = Double.parseDouble(subStrings[9]);					//GPS-Position
					MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[10]);			//GPS-Position
					MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[11]);						//Flugbahn
					MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[12]);				//Geschwindigkeit
					MainActivity.gpsUTCYear = Integer.parseInt(subStrings[13]);						//UTC
					MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[14]);						//UTC
					MainActivity.gpsUTCDay = Integer.parseInt(subStrings[15]);						//UTC
					MainActivity.gpsUTCHour = Integer.parseInt(subStrings[16]);						//UTC
					MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[17]);					//UTC
					MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[18]);					//UTC
					MainActivity.sbdMode = Integer.parseInt(subStrings[19]);							//SBD Modus
					MainActivity.sbdRequestState = Integer.parseInt(subStrings[20]);					//SBD Request Status
					MainActivity.trackingActivated = (Integer.parseInt(subStrings[21]) > 0 ? true : false);			//Tracking aktiviert
					MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[22]);			//Seriennummern
					// The GFS serial first appears in the 30-field layout, shifting the FPL serial
					// and everything after it up by one.
					MainActivity.adlGFSSerial = Integer.parseInt(subStrings[23]);
					MainActivity.adlFPLSerial = Integer.parseInt(subStrings[24]);					//Seriennummern
					MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[25]);				//Seriennummern
					MainActivity.adlSatSerial = Integer.parseInt(subStrings[26]);					//Seriennummern
					MainActivity.adlInboxSerial = Integer.parseInt(subStrings[27]);					//Seriennummern
					MainActivity.adlMessageSerial = Integer.parseInt(subStrings[28]);				//Seriennummern
					MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[29]);			//Seriennummern
					if (!lastIMEI.equals(MainActivity.adlIMEI)) {									//Neue Karte: Neustart von 1
						MainActivity.resetSerials();
						lastIMEI = MainActivity.adlIMEI;
					}
					MainActivity.gpsSource = 0;		//TODO: Anpassen
				}
					// This assignment sits outside the version gate, so for a 30-field answer
					// ahrsState is set to 0 even when the gate skipped everything else.
					MainActivity.ahrsState = 0;
			} else if (subStrings.length == 31) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				if (MainActivity.adlSoftwareComVersion <= 19) {			//Felder nur fuer bekannte Command-Versionen auswerten
					MainActivity.adlIPadSoftwareComVersion = Integer.parseInt(subStrings[3]);		//iPad App Software-Version Commands (ganze Zahl)
					MainActivity.adlIMEI = subStrings[4];						//ADL IMEI-Nummer
					MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[5]);		//Empfangsst?rke der Iridium-Verbindung
					if (MainActivity.dataIridiumSignalQualityBars == 0) MainActivity.dataIridiumSignalQualityBars0Count = 999;		//Wenn Verbindung abgebrochen, sofort auf 0 gehen lassen.
					MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[6]);			//Genauigkeit der GPS-Loesung
					MainActivity.gpsSatellites = Integer.parseInt(subStrings[7]);					//Anzahl der Satelliten in Sicht
					MainActivity.gpsLatitude = Double.parseDouble(subStrings[8]);					//GPS-Position
					MainActivity.gpsLongitude = Double.parseDouble(subStrings[9]);					//GPS-Position
					MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[10]);			//GPS-Position
					MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[11]);						//Flugbahn
					MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[12]);				//Geschwindigkeit
					MainActivity.gpsUTCYear = Integer.parseInt(subStrings[13]);						//UTC
					MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[14]);						//UTC
					MainActivity.gpsUTCDay = Integer.parseInt(subStrings[15]);						//UTC
					MainActivity.gpsUTCHour = Integer.parseInt(subStrings[16]);						//UTC
					MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[17]);					//UTC
					MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[18]);					//UTC
					MainActivity.sbdMode = Integer.parseInt(subStrings[19]);							//SBD Modus
					MainActivity.sbdRequestState = Integer.parseInt(subStrings[20]);					//SBD Request Status
					// From 31 fields on, tracking is read only while the action queue is empty.
					if (msgQueueAction.size() == 0) MainActivity.trackingActivated = (Integer.parseInt(subStrings[21]) > 0 ? true : false);			//Tracking aktiviert
					MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[22]);			//Seriennummern
					MainActivity.adlGFSSerial = Integer.parseInt(subStrings[23]);
					MainActivity.adlFPLSerial = Integer.parseInt(subStrings[24]);					//Seriennummern
					MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[25]);				//Seriennummern
					// The Minima serial first appears in the 31-field layout, between the MetarTaf
					// and Sat serials.
					MainActivity.adlMinimaSerial = Integer.parseInt(subStrings[26]);
					MainActivity.adlSatSerial = Integer.parseInt(subStrings[27]);					//Seriennummern
					MainActivity.adlInboxSerial = Integer.parseInt(subStrings[28]);					//Seriennummern
					MainActivity.adlMessageSerial = Integer.parseInt(subStrings[29]);				//Seriennummern
					MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[30]);			//Seriennummern
					if (!lastIMEI.equals(MainActivity.adlIMEI)) {									//Neue Karte: Neustart von 1
						MainActivity.resetSerials();
						lastIMEI = MainActivity.adlIMEI;
					}
					MainActivity.gpsSource = 0;		//TODO: Anpassen
				}
					MainActivity.ahrsState = 0;
			} else if (subStrings.length == 32) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				if (MainActivity.adlSoftwareComVersion <= 21) {			//Felder nur fuer bekannte Command-Versionen auswerten
					MainActivity.adlIPadSoftwareComVersion = Integer.parseInt(subStrings[3]);		//iPad App Software-Version Commands (ganze Zahl)
					MainActivity.adlIMEI = subStrings[4];						//ADL IMEI-Nummer
					MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[5]);		//Empfangsst?rke der Iridium-Verbindung
					// From 32 fields on, the zero counter is read from the answer itself, and the
					// forced 999 of the older layouts no longer applies.
					MainActivity.dataIridiumSignalQualityBars0Count = Integer.parseInt(subStrings[6]);
					MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[7]);			//Genauigkeit der GPS-Loesung
					MainActivity.gpsSatellites = Integer.parseInt(subStrings[8]);					//Anzahl der Satelliten in Sicht
					MainActivity.gpsLatitude = Double.parseDouble(subStrings[9]);					//GPS-Position
					MainActivity.gpsLongitude = Double.parseDouble(subStrings[10]);					//GPS-Position
					MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[11]);			//GPS-Position
					MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[12]);						//Flugbahn
					MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[13]);				//Geschwindigkeit
					MainActivity.gpsUTCYear = Integer.parseInt(subStrings[14]);						//UTC
					MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[15]);						//UTC
					MainActivity.gpsUTCDay = Integer.parseInt(subStrings[16]);						//UTC
					MainActivity.gpsUTCHour = Integer.parseInt(subStrings[17]);						//UTC
					MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[18]);					//UTC
					MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[19]);					//UTC
					MainActivity.sbdMode = Integer.parseInt(subStrings[20]);							//SBD Modus
					MainActivity.sbdRequestState = Integer.parseInt(subStrings[21]);					//SBD Request Status
					if (msgQueueAction.size() == 0) MainActivity.trackingActivated = (Integer.parseInt(subStrings[22]) > 0 ? true : false);			//Tracking aktiviert
					MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[23]);			//Seriennummern
					MainActivity.adlGFSSerial = Integer.parseInt(subStrings[24]);
					MainActivity.adlFPLSerial = Integer.parseInt(subStrings[25]);					//Seriennummern
					MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[26]);				//Seriennummern
					MainActivity.adlMinimaSerial = Integer.parseInt(subStrings[27]);
					MainActivity.adlSatSerial = Integer.parseInt(subStrings[28]);					//Seriennummern
					MainActivity.adlInboxSerial = Integer.parseInt(subStrings[29]);					//Seriennummern
					MainActivity.adlMessageSerial = Integer.parseInt(subStrings[30]);				//Seriennummern
					MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[31]);			//Seriennummern
					if (!lastIMEI.equals(MainActivity.adlIMEI)) {									//Neue Karte: Neustart von 1
						MainActivity.resetSerials();
						lastIMEI = MainActivity.adlIMEI;
					}
					MainActivity.gpsSource = 0;		//TODO: Anpassen
				}
					MainActivity.ahrsState = 0;
			} else if (subStrings.length == 33) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				if (MainActivity.adlSoftwareComVersion <= 23) {			//Felder nur fuer bekannte Command-Versionen auswerten
					MainActivity.adlIPadSoftwareComVersion = Integer.parseInt(subStrings[3]);		//iPad App Software-Version Commands (ganze Zahl)
					MainActivity.adlIMEI = subStrings[4];						//ADL IMEI-Nummer
					MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[5]);		//Empfangsst?rke der Iridium-Verbindung
					MainActivity.dataIridiumSignalQualityBars0Count = Integer.parseInt(subStrings[6]);
					MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[7]);			//Genauigkeit der GPS-Loesung
					MainActivity.gpsSatellites = Integer.parseInt(subStrings[8]);					//Anzahl der Satelliten in Sicht
					MainActivity.gpsLatitude = Double.parseDouble(subStrings[9]);					//GPS-Position
					MainActivity.gpsLongitude = Double.parseDouble(subStrings[10]);					//GPS-Position
					MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[11]);			//GPS-Position
					MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[12]);						//Flugbahn
					MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[13]);				//Geschwindigkeit
					MainActivity.gpsUTCYear = Integer.parseInt(subStrings[14]);						//UTC
					MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[15]);						//UTC
					MainActivity.gpsUTCDay = Integer.parseInt(subStrings[16]);						//UTC
					MainActivity.gpsUTCHour = Integer.parseInt(subStrings[17]);						//UTC
					MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[18]);					//UTC
					MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[19]);					//UTC
					MainActivity.sbdMode = Integer.parseInt(subStrings[20]);							//SBD Modus
					MainActivity.sbdRequestState = Integer.parseInt(subStrings[21]);					//SBD Request Status
					if (msgQueueAction.size() == 0) MainActivity.trackingActivated = (Integer.parseInt(subStrings[22]) > 0 ? true : false);			//Tracking aktiviert
					MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[23]);			//Seriennummern
					MainActivity.adlGFSSerial = Integer.parseInt(subStrings[24]);
					MainActivity.adlFPLSerial = Integer.parseInt(subStrings[25]);					//Seriennummern
					MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[26]);				//Seriennummern
					MainActivity.adlMinimaSerial = Integer.parseInt(subStrings[27]);
					MainActivity.adlSatSerial = Integer.parseInt(subStrings[28]);					//Seriennummern
					MainActivity.adlInboxSerial = Integer.parseInt(subStrings[29]);					//Seriennummern
					MainActivity.adlMessageSerial = Integer.parseInt(subStrings[30]);				//Seriennummern
					MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[31]);			//Seriennummern
					// The ATC FPL serial is added as the last field of the 33-field layout.
					MainActivity.adlAtcFplSerial = Integer.parseInt(subStrings[32]);
					if (!lastIMEI.equals(MainActivity.adlIMEI)) {									//Neue Karte: Neustart von 1
						MainActivity.resetSerials();
						lastIMEI = MainActivity.adlIMEI;
					}
					MainActivity.gpsSource = 0;		//TODO: Anpassen
				}
					MainActivity.ahrsState = 0;
			} else if (subStrings.length == 35) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				if (MainActivity.adlSoftwareComVersion <= 24) {			//Felder nur fuer bekannte Command-Versionen auswerten
					// From 35 fields on, index 3 holds adlType instead of the iPad command
					// version.
					MainActivity.adlType = Integer.parseInt(subStrings[3]);		//ADL Typ inkl. Patch
					MainActivity.adlIMEI = subStrings[4];						//ADL IMEI-Nummer
					MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[5]);		//Empfangsstaerke der Iridium-Verbindung
					MainActivity.dataIridiumSignalQualityBars0Count = Integer.parseInt(subStrings[6]);
					// In the 35-, 36- and 44-field layouts the averages are parsed as integers. A
					// value such as "12.5" in those layouts throws.
					MainActivity.dataIridiumSignalQualityAvg = Integer.parseInt(subStrings[7]);
					MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[8]);			//Genauigkeit der GPS-Loesung
					MainActivity.dataGPSSignalQualityAvg = Integer.parseInt(subStrings[9]);
					MainActivity.gpsSatellites = Integer.parseInt(subStrings[10]);					//Anzahl der Satelliten in Sicht
					MainActivity.gpsLatitude = Double.parseDouble(subStrings[11]);					//GPS-Position
					MainActivity.gpsLongitude = Double.parseDouble(subStrings[12]);					//GPS-Position
					MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[13]);			//GPS-Position
					MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[14]);						//Flugbahn
					MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[15]);				//Geschwindigkeit
					MainActivity.gpsUTCYear = Integer.parseInt(subStrings[16]);						//UTC
					MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[17]);						//UTC
					MainActivity.gpsUTCDay = Integer.parseInt(subStrings[18]);						//UTC
					MainActivity.gpsUTCHour = Integer.parseInt(subStrings[19]);						//UTC
					MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[20]);					//UTC
					MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[21]);					//UTC
					MainActivity.sbdMode = Integer.parseInt(subStrings[22]);							//SBD Modus
					MainActivity.sbdRequestState = Integer.parseInt(subStrings[23]);					//SBD Request Status
					if (msgQueueAction.size() == 0) MainActivity.trackingActivated = (Integer.parseInt(subStrings[24]) > 0 ? true : false);			//Tracking aktiviert
					MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[25]);			//Seriennummern
					MainActivity.adlGFSSerial = Integer.parseInt(subStrings[26]);
					MainActivity.adlFPLSerial = Integer.parseInt(subStrings[27]);					//Seriennummern
					MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[28]);				//Seriennummern
					MainActivity.adlMinimaSerial = Integer.parseInt(subStrings[29]);
					MainActivity.adlSatSerial = Integer.parseInt(subStrings[30]);					//Seriennummern
					MainActivity.adlInboxSerial = Integer.parseInt(subStrings[31]);					//Seriennummern
					MainActivity.adlMessageSerial = Integer.parseInt(subStrings[32]);				//Seriennummern
					MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[33]);			//Seriennummern
					MainActivity.adlAtcFplSerial = Integer.parseInt(subStrings[34]);
					if (!lastIMEI.equals(MainActivity.adlIMEI)) {									//Neue Karte: Neustart von 1
						MainActivity.resetSerials();
						lastIMEI = MainActivity.adlIMEI;
					}
					MainActivity.gpsSource = 0;		//TODO: Anpassen
				}
					MainActivity.ahrsState = 0;
			} else if (subStrings.length == 36) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				if (MainActivity.adlSoftwareComVersion <= 25) {			//Felder nur fuer bekannte Command-Versionen auswerten
					MainActivity.adlType = Integer.parseInt(subStrings[3]);		//ADL Typ inkl. Patch
					MainActivity.adlIMEI = subStrings[4];						//ADL IMEI-Nummer
					MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[5]);		//Empfangsstaerke der Iridium-Verbindung
					MainActivity.dataIridiumSignalQualityBars0Count = Integer.parseInt(subStrings[6]);
					MainActivity.dataIridiumSignalQualityAvg = Integer.parseInt(subStrings[7]);
					MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[8]);			//Genauigkeit der GPS-Loesung
					MainActivity.dataGPSSignalQualityAvg = Integer.parseInt(subStrings[9]);
					MainActivity.gpsSatellites = Integer.parseInt(subStrings[10]);					//Anzahl der Satelliten in Sicht
					MainActivity.gpsLatitude = Double.parseDouble(subStrings[11]);					//GPS-Position
					MainActivity.gpsLongitude = Double.parseDouble(subStrings[12]);					//GPS-Position
					MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[13]);			//GPS-Position
					MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[14]);						//Flugbahn
					MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[15]);				//Geschwindigkeit
					MainActivity.gpsUTCYear = Integer.parseInt(subStrings[16]);						//UTC
					MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[17]);						//UTC
					MainActivity.gpsUTCDay = Integer.parseInt(subStrings[18]);						//UTC
					MainActivity.gpsUTCHour = Integer.parseInt(subStrings[19]);						//UTC
					MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[20]);					//UTC
					MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[21]);					//UTC
					MainActivity.sbdMode = Integer.parseInt(subStrings[22]);							//SBD Modus
					MainActivity.sbdRequestState = Integer.parseInt(subStrings[23]);					//SBD Request Status
					if (msgQueueAction.size() == 0) MainActivity.trackingActivated = (Integer.parseInt(subStrings[24]) > 0 ? true : false);			//Tracking aktiviert
					MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[25]);			//Seriennummern
					MainActivity.adlGFSSerial = Integer.parseInt(subStrings[26]);
					MainActivity.adlFPLSerial = Integer.parseInt(subStrings[27]);					//Seriennummern
					MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[28]);				//Seriennummern
					MainActivity.adlMinimaSerial = Integer.parseInt(subStrings[29]);
					MainActivity.adlSatSerial = Integer.parseInt(subStrings[30]);					//Seriennummern
					MainActivity.adlInboxSerial = Integer.parseInt(subStrings[31]);					//Seriennummern
					MainActivity.adlMessageSerial = Integer.parseInt(subStrings[32]);				//Seriennummern
					MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[33]);			//Seriennummern
					MainActivity.adlAtcFplSerial = Integer.parseInt(subStrings[34]);
					// The 36-field layout appends the flash offset at index 35.
					MainActivity.adlFlashOffset = Integer.parseInt(subStrings[35]);		//Leerer Speicher auf dem Flash
					if (!lastIMEI.equals(MainActivity.adlIMEI)) {									//Neue Karte: Neustart von 1
						MainActivity.resetSerials();
						lastIMEI = MainActivity.adlIMEI;
					}
					MainActivity.gpsSource = 0;		//TODO: Anpassen
				}
					MainActivity.ahrsState = 0;
			} else if (subStrings.length == 44) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				if (MainActivity.adlSoftwareComVersion <= 28) {			//Felder nur fuer bekannte Command-Versionen auswerten
					MainActivity.adlType = Integer.parseInt(subStrings[3]);		//ADL Typ inkl. Patch
					MainActivity.adlIMEI = subStrings[4];						//ADL IMEI-Nummer
					MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[5]);		//Empfangsstaerke der Iridium-Verbindung
					MainActivity.dataIridiumSignalQualityBars0Count = Integer.parseInt(subStrings[6]);
					MainActivity.dataIridiumSignalQualityAvg = Integer.parseInt(subStrings[7]);
					MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[8]);			//Genauigkeit der GPS-Loesung
					MainActivity.dataGPSSignalQualityAvg = Integer.parseInt(subStrings[9]);
					MainActivity.dataGSMMode = Integer.parseInt(subStrings[10]);						//GSM-Modus
					MainActivity.dataGSMSignalQualityBars = Integer.parseInt(subStrings[11]);				//GSM-Empfangsstaerke
					// Kept as a raw string. Because of the split, an operator name can never
					// contain a comma.
					MainActivity.dataGSMOperator = subStrings[12];														//GSM-Operator
					MainActivity.gpsSatellites = Integer.parseInt(subStrings[13]);					//Anzahl der Satelliten in Sicht
					MainActivity.gpsLatitude = Double.parseDouble(subStrings[14]);					//GPS-Position
					MainActivity.gpsLongitude = Double.parseDouble(subStrings[15]);					//GPS-Position
					MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[16]);			//GPS-Position
					MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[17]);						//Flugbahn
					MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[18]);				//Geschwindigkeit
					MainActivity.gpsUTCYear = Integer.parseInt(subStrings[19]);						//UTC
					MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[20]);						//UTC
					MainActivity.gpsUTCDay = Integer.parseInt(subStrings[21]);						//UTC
					MainActivity.gpsUTCHour = Integer.parseInt(subStrings[22]);						//UTC
					MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[23]);					//UTC
					MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[24]);					//UTC
					// The ADS-B altitude at index 25 moves the SBD block to start at index 26.
					MainActivity.adsbAltitudeFt = Integer.parseInt(subStrings[25]);					//ADS-B Hoehe
					// Only while the action queue is empty are these mode and request fields taken
					// from the answer. With a queued entry they are skipped for this answer, but
					// the fields after this block are still parsed.
					if (msgQueueAction.size() == 0) {
						MainActivity.sbdMode = Integer.parseInt(subStrings[26]);							//SBD Modus
						MainActivity.sbdRequestState = Integer.parseInt(subStrings[27]);					//SBD Request Status
						MainActivity.gsmRequestState = Integer.parseInt(subStrings[28]);					//GSM Request Status
						MainActivity.trackingActivated = (Integer.parseInt(subStrings[29]) > 0 ? true : false);			//Tracking aktiviert
						// Clamped to 0..2, so 7 becomes 2 and -1 becomes 0. The next line then
						// forces 2 for every adlType other than 5, whatever the answer said.
						MainActivity.dataMode = Math.max(0, Math.min(Integer.parseInt(subStrings[30]), 2));					//Datenmodus
						if (MainActivity.adlType != 5) MainActivity.dataMode = 2;		//Andere Typen fest auf Datenmodus 2
					}
					MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[31]);			//Seriennummern
					MainActivity.adlGFSSerial = Integer.parseInt(subStrings[32]);
					MainActivity.adlFPLSerial = Integer.parseInt(subStrings[33]);					//Seriennummern
					MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[34]);				//Seriennummern
					MainActivity.adlMinimaSerial = Integer.parseInt(subStrings[35]);
					MainActivity.adlSatSerial = Integer.parseInt(subStrings[36]);					//Seriennummern
					MainActivity.adlInboxSerial = Integer.parseInt(subStrings[37]);					//Seriennummern
					MainActivity.adlMessageSerial = Integer.parseInt(subStrings[38]);				//Seriennummern
					MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[39]);			//Seriennummern
					MainActivity.adlFlashOffset = Integer.parseInt(subStrings[40]);		//Leerer Speicher auf dem Flash
					// From 44 fields on, the AHRS state is read from the answer instead of being
					// forced to 0.
					MainActivity.ahrsState = Integer.parseInt(subStrings[41]);
					MainActivity.ahrsPitch = Double.parseDouble(subStrings[42]);
					MainActivity.ahrsRoll = Double.parseDouble(subStrings[43]);
					if (!lastIMEI.equals(MainActivity.adlIMEI)) {									//Neue Karte: Neustart von 1
						MainActivity.resetSerials();
						lastIMEI = MainActivity.adlIMEI;
					}
					MainActivity.gpsSource = 0;		//TODO: Anpassen
				}
			} else if (subStrings.length == 45) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				if (MainActivity.adlSoftwareComVersion <= 30) {			//Felder nur fuer bekannte Command-Versionen auswerten
					MainActivity.adlType = Integer.parseInt(subStrings[3]);		//ADL Typ inkl. Patch
					MainActivity.adlIMEI = subStrings[4];						//ADL IMEI-Nummer
					MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[5]);		//Empfangsstaerke der Iridium-Verbindung
					MainActivity.dataIridiumSignalQualityBars0Count = Integer.parseInt(subStrings[6]);
					// From 45 fields on, both averages are parsed as doubles, so "12.5" is
					// accepted.
					MainActivity.dataIridiumSignalQualityAvg = Double.parseDouble(subStrings[7]);
					MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[8]);			//Genauigkeit der GPS-Loesung
					MainActivity.dataGPSSignalQualityAvg = Double.parseDouble(subStrings[9]);
					MainActivity.dataGSMMode = Integer.parseInt(subStrings[10]);						//GSM-Modus
					MainActivity.dataGSMSignalQualityBars = Integer.parseInt(subStrings[11]);			//GSM-Empfangsstaerke
					MainActivity.dataGSMOperator = subStrings[12];														//GSM-Operator
					MainActivity.gpsSatellites = Integer.parseInt(subStrings[13]);					//Anzahl der Satelliten in Sicht
					MainActivity.gpsLatitude = Double.parseDouble(subStrings[14]);					//GPS-Position
					MainActivity.gpsLongitude = Double.parseDouble(subStrings[15]);					//GPS-Position
					MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[16]);			//GPS-Position
					MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[17]);						//Flugbahn
					MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[18]);				//Geschwindigkeit
					MainActivity.gpsUTCYear = Integer.parseInt(subStrings[19]);						//UTC
					MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[20]);						//UTC
					MainActivity.gpsUTCDay = Integer.parseInt(subStrings[21]);						//UTC
					MainActivity.gpsUTCHour = Integer.parseInt(subStrings[22]);						//UTC
					MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[23]);					//UTC
					MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[24]);					//UTC
					MainActivity.adsbAltitudeFt = Integer.parseInt(subStrings[25]);					//ADS-B Hoehe
					if (msgQueueAction.size() == 0) {
						MainActivity.sbdMode = Integer.parseInt(subStrings[26]);							//SBD Modus
						MainActivity.sbdRequestState = Integer.parseInt(subStrings[27]);					//SBD Request Status
						MainActivity.gsmRequestState = Integer.parseInt(subStrings[28]);					//GSM Request Status
						MainActivity.trackingActivated = (Integer.parseInt(subStrings[29]) > 0 ? true : false);			//Tracking aktiviert
						MainActivity.dataMode = Math.max(0, Math.min(Integer.parseInt(subStrings[30]), 2));					//Datenmodus
						if (MainActivity.adlType != 5) MainActivity.dataMode = 2;		//Andere Typen fest auf Datenmodus 2
					}
					MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[31]);			//Seriennummern
					MainActivity.adlGFSSerial = Integer.parseInt(subStrings[32]);
					MainActivity.adlFPLSerial = Integer.parseInt(subStrings[33]);					//Seriennummern
					MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[34]);				//Seriennummern
					MainActivity.adlMinimaSerial = Integer.parseInt(subStrings[35]);
					MainActivity.adlSatSerial = Integer.parseInt(subStrings[36]);					//Seriennummern
					MainActivity.adlInboxSerial = Integer.parseInt(subStrings[37]);					//Seriennummern
					MainActivity.adlMessageSerial = Integer.parseInt(subStrings[38]);				//Seriennummern
					MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[39]);			//Seriennummern
					// The config serial is inserted at index 40, moving the flash offset and the
					// AHRS fields up by one.
					MainActivity.adlConfigSerial = Integer.parseInt(subStrings[40]);
					MainActivity.adlFlashOffset = Integer.parseInt(subStrings[41]);		//Leerer Speicher auf dem Flash
					MainActivity.ahrsState = Integer.parseInt(subStrings[42]);
					MainActivity.ahrsPitch = Double.parseDouble(subStrings[43]);
					MainActivity.ahrsRoll = Double.parseDouble(subStrings[44]);
					if (!lastIMEI.equals(MainActivity.adlIMEI)) {									//Neue Karte: Neustart von 1
						MainActivity.resetSerials();
						lastIMEI = MainActivity.adlIMEI;
					}
					MainActivity.gpsSource = 0;		//TODO: Anpassen
				}
			} else if (subStrings.length == 48) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				if (MainActivity.adlSoftwareComVersion <= 36) {			//Felder nur fuer bekannte Command-Versionen auswerten
					MainActivity.adlType = Integer.parseInt(subStrings[3]);		//ADL Typ (Variante) + Patch
					// Although marked for removal, the IMEI is still used below to decide whether
					// serials are reset.
					MainActivity.adlIMEI = subStrings[4];						//ADL IMEI-Nummer (TODO: Weglassen)
					MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[5]);		//Empfangsstaerke der Iridium-Verbindung
					MainActivity.dataIridiumSignalQualityBars0Count = Integer.parseInt(subStrings[6]);	//Anzahl der Cyclen, in denen Iridium-Empfangsst?rke=0 ist.
					MainActivity.dataIridiumSignalQualityAvg = Double.parseDouble(subStrings[7]);		//Mittlere SNR der Iridium-Verbindung
					MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[8]);			//Genauigkeit der GPS-Loesung
					MainActivity.dataGPSSignalQualityAvg = Double.parseDouble(subStrings[9]);
					MainActivity.dataGSMMode = Integer.parseInt(subStrings[10]);						//GSM-Modus
					MainActivity.dataGSMSignalQualityBars = Integer.parseInt(subStrings[11]);			//GSM-Empfangsstaerke
					MainActivity.dataGSMOperator = subStrings[12];														//GSM-Operator
					MainActivity.gpsSatellites = Integer.parseInt(subStrings[13]);					//Anzahl der Satelliten in Sicht
					MainActivity.gpsLatitude = Double.parseDouble(subStrings[14]);					//GPS-Position
					MainActivity.gpsLongitude = Double.parseDouble(subStrings[15]);					//GPS-Position
					MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[16]);			//GPS-Position
					MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[17]);						//Flugbahn
					MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[18]);				//Geschwindigkeit
					MainActivity.gpsUTCYear = Integer.parseInt(subStrings[19]);						//UTC
					MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[20]);						//UTC
					MainActivity.gpsUTCDay = Integer.parseInt(subStrings[21]);						//UTC
					MainActivity.gpsUTCHour = Integer.parseInt(subStrings[22]);						//UTC
					MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[23]);					//UTC
					MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[24]);					//UTC
					MainActivity.adsbAltitudeFt = Integer.parseInt(subStrings[25]);					//ADS-B Hoehe
					if (msgQueueAction.size() == 0) {
						MainActivity.sbdMode = Integer.parseInt(subStrings[26]);							//SBD Modus
						MainActivity.sbdRequestState = Integer.parseInt(subStrings[27]);					//SBD Request Status
						MainActivity.gsmRequestState = Integer.parseInt(subStrings[28]);					//GSM Request Status
						MainActivity.trackingActivated = (Integer.parseInt(subStrings[29]) > 0 ? true : false);			//Tracking aktiviert
						MainActivity.dataMode = Math.max(0, Math.min(Integer.parseInt(subStrings[30]), 2));					//Datenmodus
						if (MainActivity.adlType != 5) MainActivity.dataMode = 2;		//Andere Typen fest auf Datenmodus 2
					}
					MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[31]);			//Seriennummern
					MainActivity.adlGFSSerial = Integer.parseInt(subStrings[32]);
					MainActivity.adlFPLSerial = Integer.parseInt(subStrings[33]);					//Seriennummern
					MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[34]);				//Seriennummern
					MainActivity.adlMinimaSerial = Integer.parseInt(subStrings[35]);
					MainActivity.adlSatSerial = Integer.parseInt(subStrings[36]);					//Seriennummern
					MainActivity.adlInboxSerial = Integer.parseInt(subStrings[37]);					//Seriennummern
					MainActivity.adlMessageSerial = Integer.parseInt(subStrings[38]);				//Seriennummern
					MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[39]);			//Seriennummern
					MainActivity.adlConfigSerial = Integer.parseInt(subStrings[40]);
					// The callsign serial at index 41 moves the flash offset to 42.
					MainActivity.adlCallsignSerial = Integer.parseInt(subStrings[41]);
					MainActivity.adlFlashOffset = Integer.parseInt(subStrings[42]);		//Leerer Speicher auf dem Flash
					MainActivity.ahrsState = Integer.parseInt(subStrings[43]);
					MainActivity.ahrsPitch = Double.parseDouble(subStrings[44]);
					MainActivity.ahrsRoll = Double.parseDouble(subStrings[45]);
					// The two voltages are appended at indexes 46 and 47 and parsed as doubles.
					MainActivity.chargeVoltage = Double.parseDouble(subStrings[46]);			//Ladespannung der Batterie
					MainActivity.batteryVoltage = Double.parseDouble(subStrings[47]);			//Batteriespannung am ADL
					if (!lastIMEI.equals(MainActivity.adlIMEI)) {									//Neue Karte: Neustart von 1
						MainActivity.resetSerials();
						lastIMEI = MainActivity.adlIMEI;
					}
					MainActivity.gpsSource = 0;		//TODO: Anpassen
				}
			} else if (subStrings.length == 52) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				if (MainActivity.adlSoftwareComVersion <= 38) {			//Felder nur fuer bekannte Command-Versionen auswerten
					MainActivity.adlType = Integer.parseInt(subStrings[3]);		//ADL Typ (Variante) + Patch
					MainActivity.adlIMEI = subStrings[4];						//ADL IMEI-Nummer (TODO: Weglassen)
					MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[5]);		//Empfangsstaerke der Iridium-Verbindung
					MainActivity.dataIridiumSignalQualityBars0Count = Integer.parseInt(subStrings[6]);	//Anzahl der Cyclen, in denen Iridium-Empfangsst?rke=0 ist.
					MainActivity.dataIridiumSignalQualityAvg = Double.parseDouble(subStrings[7]);		//Mittlere SNR der Iridium-Verbindung
					MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[8]);			//Genauigkeit der GPS-Loesung
					MainActivity.dataGPSSignalQualityAvg = Double.parseDouble(subStrings[9]);
					MainActivity.dataGSMMode = Integer.parseInt(subStrings[10]);						//GSM-Modus
					MainActivity.dataGSMSignalQualityBars = Integer.parseInt(subStrings[11]);			//GSM-Empfangsstaerke
					MainActivity.dataGSMOperator = subStrings[12];														//GSM-Operator
					MainActivity.gpsSatellites = Integer.parseInt(subStrings[13]);					//Anzahl der Satelliten in Sicht
					MainActivity.gpsLatitude = Double.parseDouble(subStrings[14]);					//GPS-Position
					MainActivity.gpsLongitude = Double.parseDouble(subStrings[15]);					//GPS-Position
					MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[16]);			//GPS-Position
					MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[17]);						//Flugbahn
					MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[18]);				//Geschwindigkeit
					MainActivity.gpsUTCYear = Integer.parseInt(subStrings[19]);						//UTC
					MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[20]);						//UTC
					MainActivity.gpsUTCDay = Integer.parseInt(subStrings[21]);						//UTC
					MainActivity.gpsUTCHour = Integer.parseInt(subStrings[22]);						//UTC
					MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[23]);					//UTC
					MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[24]);					//UTC
					MainActivity.adsbAltitudeFt = Integer.parseInt(subStrings[25]);					//ADS-B Hoehe
					if (msgQueueAction.size() == 0) {
						MainActivity.sbdMode = Integer.parseInt(subStrings[26]);							//SBD Modus
						MainActivity.sbdRequestState = Integer.parseInt(subStrings[27]);					//SBD Request Status
						MainActivity.gsmRequestState = Integer.parseInt(subStrings[28]);					//GSM Request Status
						MainActivity.trackingActivated = (Integer.parseInt(subStrings[29]) > 0 ? true : false);			//Tracking aktiviert
						MainActivity.dataMode = Math.max(0, Math.min(Integer.parseInt(subStrings[30]), 2));					//Datenmodus
						if (MainActivity.adlType != 5) MainActivity.dataMode = 2;		//Andere Typen fest auf Datenmodus 2
					}
					MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[31]);			//Seriennummern
					MainActivity.adlGFSSerial = Integer.parseInt(subStrings[32]);
					MainActivity.adlFPLSerial = Integer.parseInt(subStrings[33]);					//Seriennummern
					MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[34]);				//Seriennummern
					MainActivity.adlMinimaSerial = Integer.parseInt(subStrings[35]);
					MainActivity.adlSatSerial = Integer.parseInt(subStrings[36]);					//Seriennummern
					MainActivity.adlInboxSerial = Integer.parseInt(subStrings[37]);					//Seriennummern
					MainActivity.adlMessageSerial = Integer.parseInt(subStrings[38]);				//Seriennummern
					MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[39]);			//Seriennummern
					MainActivity.adlConfigSerial = Integer.parseInt(subStrings[40]);
					MainActivity.adlCallsignSerial = Integer.parseInt(subStrings[41]);
					MainActivity.adlFlashOffset = Integer.parseInt(subStrings[42]);					//Freier Flash-Speicher
					MainActivity.ahrsState = Integer.parseInt(subStrings[43]);
					MainActivity.ahrsPitch = Double.parseDouble(subStrings[44]);
					MainActivity.ahrsRoll = Double.parseDouble(subStrings[45]);
					MainActivity.chargeVoltage = Double.parseDouble(subStrings[46]);			//Ladespannung der Batterie
					MainActivity.batteryVoltage = Double.parseDouble(subStrings[47]);			//Batteriespannung am ADL
					// Uptime is sent in hex, so "1A" gives 26. Integer.parseInt with radix 16
					// accepts at most 7FFFFFFF, and a larger value such as "80000000" throws
					// NumberFormatException instead of wrapping.
					MainActivity.adlUptime = Integer.parseInt(subStrings[48], 16);		//ADL-Uptime insgesamt
					// The hashes are parsed with radix 16 and share the 7FFFFFFF limit of the
					// uptime.
					MainActivity.adlFPLHash = Integer.parseInt(subStrings[49], 16);
					MainActivity.adlMetarTafHash = Integer.parseInt(subStrings[50], 16);
					MainActivity.adlInboxHash = Integer.parseInt(subStrings[51], 16);
					// Serials are reset when the IMEI differs from the last one seen, or when the
					// uptime went backwards. For example, a last uptime of 0x500 followed by 0x20
					// triggers a reset, while an equal uptime does not. A reset by uptime alone
					// rewrites lastIMEI with the same value.
					if (!lastIMEI.equals(MainActivity.adlIMEI) || MainActivity.adlUptime < lastUptime) {		//Neue Karte oder Neustart der ADL: Neustart von 1
						MainActivity.resetSerials();
						lastIMEI = MainActivity.adlIMEI;
					}
					// This must stay after the comparison above, so each answer is compared with
					// the previous answer's uptime and not with its own. It runs on every accepted
					// answer, reset or not.
					lastUptime = MainActivity.adlUptime;
					MainActivity.gpsSource = 0;		//TODO: Anpassen
				}
			} else if (subStrings.length == 54) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				if (MainActivity.adlSoftwareComVersion <= 48) {			//Felder nur fuer bekannte Command-Versionen auswerten
					MainActivity.adlType = Integer.parseInt(subStrings[3]);		//ADL Typ (Variante) + Patch
					MainActivity.adlIMEI = subStrings[4];						//ADL IMEI-Nummer (TODO: Weglassen)
					MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[5]);		//Empfangsstaerke der Iridium-Verbindung
					MainActivity.dataIridiumSignalQualityBars0Count = Integer.parseInt(subStrings[6]);	//Anzahl der Cyclen, in denen Iridium-Empfangsst?rke=0 ist.
					MainActivity.dataIridiumSignalQualityAvg = Double.parseDouble(subStrings[7]);		//Mittlere SNR der Iridium-Verbindung
					MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[8]);			//Genauigkeit der GPS-Loesung
					MainActivity.dataGPSSignalQualityAvg = Double.parseDouble(subStrings[9]);
					MainActivity.dataGSMMode = Integer.parseInt(subStrings[10]);						//GSM-Modus
					MainActivity.dataGSMSignalQualityBars = Integer.parseInt(subStrings[11]);			//GSM-Empfangsstaerke
					MainActivity.dataGSMOperator = subStrings[12];														//GSM-Operator
					MainActivity.gpsSatellites = Integer.parseInt(subStrings[13]);					//Anzahl der Satelliten in Sicht
					MainActivity.gpsLatitude = Double.parseDouble(subStrings[14]);					//GPS-Position
					MainActivity.gpsLongitude = Double.parseDouble(subStrings[15]);					//GPS-Position
					MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[16]);			//GPS-Position
					MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[17]);						//Flugbahn
					MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[18]);				//Geschwindigkeit
					MainActivity.gpsUTCYear = Integer.parseInt(subStrings[19]);						//UTC
					MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[20]);						//UTC
					MainActivity.gpsUTCDay = Integer.parseInt(subStrings[21]);						//UTC
					MainActivity.gpsUTCHour = Integer.parseInt(subStrings[22]);						//UTC
					MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[23]);					//UTC
					MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[24]);					//UTC
					MainActivity.adsbAltitudeFt = Integer.parseInt(subStrings[25]);					//ADS-B Hoehe
					if (msgQueueAction.size() == 0) {
						MainActivity.sbdMode = Integer.parseInt(subStrings[26]);							//SBD Modus
						MainActivity.sbdRequestState = Integer.parseInt(subStrings[27]);					//SBD Request Status
						MainActivity.gsmRequestState = Integer.parseInt(subStrings[28]);					//GSM Request Status
						MainActivity.trackingActivated = (Integer.parseInt(subStrings[29]) > 0 ? true : false);			//Tracking aktiviert
						MainActivity.dataMode = Math.max(0, Math.min(Integer.parseInt(subStrings[30]), 2));					//Datenmodus
						if (MainActivity.adlType != 5) MainActivity.dataMode = 2;		//Andere Typen fest auf Datenmodus 2
					}
					MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[31]);			//Seriennummern
					MainActivity.adlGFSSerial = Integer.parseInt(subStrings[32]);
					MainActivity.adlFPLSerial = Integer.parseInt(subStrings[33]);					//Seriennummern
					MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[34]);				//Seriennummern
					MainActivity.adlMinimaSerial = Integer.parseInt(subStrings[35]);
					MainActivity.adlSatSerial = Integer.parseInt(subStrings[36]);					//Seriennummern
					MainActivity.adlInboxSerial = Integer.parseInt(subStrings[37]);					//Seriennummern
					MainActivity.adlMessageSerial = Integer.parseInt(subStrings[38]);				//Seriennummern
					MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[39]);			//Seriennummern
					MainActivity.adlConfigSerial = Integer.parseInt(subStrings[40]);
					MainActivity.adlCallsignSerial = Integer.parseInt(subStrings[41]);
					MainActivity.adlFlashOffset = Integer.parseInt(subStrings[42]);					//Freier Flash-Speicher
					MainActivity.ahrsState = Integer.parseInt(subStrings[43]);
					MainActivity.ahrsPitch = Double.parseDouble(subStrings[44]);
					MainActivity.ahrsRoll = Double.parseDouble(subStrings[45]);
					MainActivity.chargeVoltage = Double.parseDouble(subStrings[46]);			//Ladespannung der Batterie
					MainActivity.batteryVoltage = Double.parseDouble(subStrings[47]);			//Batteriespannung am ADL
					MainActivity.adlUptime = Integer.parseInt(subStrings[48], 16);		//ADL-Uptime insgesamt
					MainActivity.adlFPLHash = Integer.parseInt(subStrings[49], 16);
					MainActivity.adlMetarTafHash = Integer.parseInt(subStrings[50], 16);
					MainActivity.adlInboxHash = Integer.parseInt(subStrings[51], 16);
					// The module type is also sent in hex.
					MainActivity.adlAdsbModuleType = Integer.parseInt(subStrings[52], 16);	//Typ des ADS-B-Moduls
					// The RSSI field is read as five two-digit hex values from fixed positions.
					// For example, "0A1B2C3D4E" gives 10, 27, 44, 61 and 78. A field shorter than
					// ten characters throws StringIndexOutOfBoundsException, and characters after
					// the tenth are ignored. Index 4 is written, so the array needs at least five
					// slots.
					MainActivity.adlAdsbRssiAverages[0] = Integer.parseInt(subStrings[53].substring(0, 2), 16);	//ADS-B-Durchschnitt
					MainActivity.adlAdsbRssiAverages[1] = Integer.parseInt(subStrings[53].substring(2, 4), 16);	//ADS-B-Durchschnitt
					MainActivity.adlAdsbRssiAverages[2] = Integer.parseInt(subStrings[53].substring(4, 6), 16);	//ADS-B-Durchschnitt
					MainActivity.adlAdsbRssiAverages[3] = Integer.parseInt(subStrings[53].substring(6, 8), 16);	//ADS-B-Durchschnitt
					MainActivity.adlAdsbRssiAverages[4] = Integer.parseInt(subStrings[53].substring(8, 10), 16);	//ADS-B-Durchschnitt
					if (!lastIMEI.equals(MainActivity.adlIMEI) || MainActivity.adlUptime < lastUptime) {		//Neue Karte oder Neustart der ADL: Neustart von 1
						MainActivity.resetSerials();
						lastIMEI = MainActivity.adlIMEI;
					}
					lastUptime = MainActivity.adlUptime;
					MainActivity.gpsSource = 0;		//TODO: Anpassen
				}
			} else if (subStrings.length == 55) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				if (MainActivity.adlSoftwareComVersion <= 49) {			//Felder nur fuer bekannte Command-Versionen auswerten
					MainActivity.adlType = Integer.parseInt(subStrings[3]);		//ADL Typ (Variante) + Patch
					MainActivity.adlIMEI = subStrings[4];						//ADL IMEI-Nummer (TODO: Weglassen)
					MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[5]);		//Empfangsstaerke der Iridium-Verbindung
					MainActivity.dataIridiumSignalQualityBars0Count = Integer.parseInt(subStrings[6]);	//Anzahl der Cyclen, in denen Iridium-Empfangsst?rke=0 ist.
					MainActivity.dataIridiumSignalQualityAvg = Double.parseDouble(subStrings[7]);		//Mittlere SNR der Iridium-Verbindung
					MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[8]);			//Genauigkeit der GPS-Loesung
					MainActivity.dataGPSSignalQualityAvg = Double.parseDouble(subStrings[9]);
					MainActivity.dataGSMMode = Integer.parseInt(subStrings[10]);						//GSM-Modus
					MainActivity.dataGSMSignalQualityBars = Integer.parseInt(subStrings[11]);			//GSM-Empfangsstaerke
					MainActivity.dataGSMOperator = subStrings[12];														//GSM-Operator
					MainActivity.gpsSatellites = Integer.parseInt(subStrings[13]);					//Anzahl der Satelliten in Sicht
					MainActivity.gpsLatitude = Double.parseDouble(subStrings[14]);					//GPS-Position
					MainActivity.gpsLongitude = Double.parseDouble(subStrings[15]);					//GPS-Position
					MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[16]);			//GPS-Position
					MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[17]);						//Flugbahn
					MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[18]);				//Geschwindigkeit
					MainActivity.gpsUTCYear = Integer.parseInt(subStrings[19]);						//UTC
					MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[20]);						//UTC
					MainActivity.gpsUTCDay = Integer.parseInt(subStrings[21]);						//UTC
					MainActivity.gpsUTCHour = Integer.parseInt(subStrings[22]);						//UTC
					MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[23]);					//UTC
					MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[24]);					//UTC
					MainActivity.adsbAltitudeFt = Integer.parseInt(subStrings[25]);					//ADS-B Hoehe
					if (msgQueueAction.size() == 0) {
						MainActivity.sbdMode = Integer.parseInt(subStrings[26]);							//SBD Modus
						MainActivity.sbdRequestState = Integer.parseInt(subStrings[27]);					//SBD Request Status
						MainActivity.gsmRequestState = Integer.parseInt(subStrings[28]);					//GSM Request Status
						// Like the other fields in this block, the download state is updated only
						// while the action queue is empty.
						MainActivity.wlanClientDownloadState = Integer.parseInt(subStrings[29]);		//WLAN Client Download Status
						MainActivity.trackingActivated = (Integer.parseInt(subStrings[30]) > 0 ? true : false);			//Tracking aktiviert
						// In the 55-field layout the clamp range is 0..5, so 7 becomes 5. There is
						// no override by adlType here, unlike the older layouts.
						MainActivity.dataMode = Math.max(0, Math.min(Integer.parseInt(subStrings[31]), 5));					//Datenmodus
					}
					MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[32]);			//Seriennummern
					MainActivity.adlGFSSerial = Integer.parseInt(subStrings[33]);
					MainActivity.adlFPLSerial = Integer.parseInt(subStrings[34]);					//Seriennummern
					MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[35]);				//Seriennummern
					MainActivity.adlMinimaSerial = Integer.parseInt(subStrings[36]);
					MainActivity.adlSatSerial = Integer.parseInt(subStrings[37]);					//Seriennummern
					MainActivity.adlInboxSerial = Integer.parseInt(subStrings[38]);					//Seriennummern
					MainActivity.adlMessageSerial = Integer.parseInt(subStrings[39]);				//Seriennummern
					MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[40]);			//Seriennummern
					MainActivity.adlConfigSerial = Integer.parseInt(subStrings[41]);
					MainActivity.adlCallsignSerial = Integer.parseInt(subStrings[42]);
					MainActivity.adlFlashOffset = Integer.parseInt(subStrings[43]);					//Freier Flash-Speicher
					MainActivity.ahrsState = Integer.parseInt(subStrings[44]);
					MainActivity.ahrsPitch = Double.parseDouble(subStrings[45]);
					MainActivity.ahrsRoll = Double.parseDouble(subStrings[46]);
					MainActivity.chargeVoltage = Double.parseDouble(subStrings[47]);			//Ladespannung der Batterie
					MainActivity.batteryVoltage = Double.parseDouble(subStrings[48]);			//Batteriespannung am ADL
					MainActivity.adlUptime = Integer.parseInt(subStrings[49], 16);		//ADL-Uptime insgesamt
					MainActivity.adlFPLHash = Integer.parseInt(subStrings[50], 16);
					MainActivity.adlMetarTafHash = Integer.parseInt(subStrings[51], 16);
					MainActivity.adlInboxHash = Integer.parseInt(subStrings[52], 16);
					MainActivity.adlAdsbModuleType = Integer.parseInt(subStrings[53], 16);	//Typ des ADS-B-Moduls
					// Same five two-digit hex slots as the 54-field layout, shifted to field 54
					// because the download state was inserted.
					MainActivity.adlAdsbRssiAverages[0] = Integer.parseInt(subStrings[54].substring(0, 2), 16);	//ADS-B-Durchschnitt
					MainActivity.adlAdsbRssiAverages[1] = Integer.parseInt(subStrings[54].substring(2, 4), 16);	//ADS-B-Durchschnitt
					MainActivity.adlAdsbRssiAverages[2] = Integer.parseInt(subStrings[54].substring(4, 6), 16);	//ADS-B-Durchschnitt
					MainActivity.adlAdsbRssiAverages[3] = Integer.parseInt(subStrings[54].substring(6, 8), 16);	//ADS-B-Durchschnitt
					MainActivity.adlAdsbRssiAverages[4] = Integer.parseInt(subStrings[54].substring(8, 10), 16);	//ADS-B-Durchschnitt
					if (!lastIMEI.equals(MainActivity.adlIMEI) || MainActivity.adlUptime < lastUptime) {		//Neue Karte oder Neustart der ADL: Neustart von 1
						MainActivity.resetSerials();
						lastIMEI = MainActivity.adlIMEI;
					}
					lastUptime = MainActivity.adlUptime;
					MainActivity.gpsSource = 0;		//TODO: Anpassen
				}
			} else if (subStrings.length > 2) {				//Unbekanntes Format: Nur Basisversion
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				// Index 1 must be an integer even in an unknown layout, otherwise the answer
				// throws here.
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
			}
			// Reached by every answer whose first field is STATE, including unknown layouts and
			// answers rejected by the version gate, but not by one whose parsing threw.
			MainActivity.stateAnswerTimeout = 10000L;		//Setze Antwort-Timeout wieder auf 10 Sekunden
			// Called once after all fields of this answer are stored, so the GUI never sees a
			// half-applied answer unless a parse exception ended the method early, in which case
			// it is not called at all.
			MainActivity.refreshAllADLGui();
		}
	}

}
