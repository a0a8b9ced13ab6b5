/*
 * Parses a .shp byte image into float arrays of polyline or polygon parts, each paired with its
 * own bounding box. Both constructors fill the whole buffer first, then init() reads the 100-byte
 * header and walks the records. parsePolyline() appends one array and one ShapeBounds per part, so
 * the two public lists stay index-aligned.
 */
package de.ralsafen.shapefile;

import de.ralsafen.adlconnect.Util;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/*
Shapefile extensions:
*.SHP	shape format; the feature geometry itself
*.SHX	shape index format; a positional index of the feature geometry to allow seeking forwards and backwards quickly
*.DBF	attribute format; columnar attributes for each shape, in dBase IV format

Only polyline and polygon .SHP files are parsed here.
 */


public class Shapefile
{

	/**
	 * One entry per part, laid out as north,east pairs: a part with n points has 2n floats.
	 */
	public ArrayList<float[]> polygonesArray;
	/**
	 * Same index as polygonesArray; entry i bounds part i.
	 */
	public ArrayList<ShapeBounds> polygonesBoundsArray;

	/// The size of the .shp file in bytes
	long fileLength;

	/**
	 * Type from the file header; only polyline and polygon files get their records parsed.
	 */
	long shapefileType;

	/// code for the version (normally 1000)
	long m_nVersion;

	long m_nWidth;

	/// the extent of the map
	double extendLeft;
	double extendRight;
	double extendBottom;
	double extendTop;
	long recordCount;


	/**
	 * Reads the whole file into memory in a single read, then parses it like the byte[]
	 * constructor does.
	 */
	public Shapefile(String strShapefile) throws Exception {
		polygonesArray = new ArrayList<float[]>();
		polygonesBoundsArray = new ArrayList<ShapeBounds>();
		
		// read file
		RandomAccessFile f = new RandomAccessFile(strShapefile, "r");
		byte[] m_data;
		try {
			m_data = new byte[(int)f.length()];
			f.read(m_data);
		} finally {
			f.close();
		}

		init(m_data);
	}
	

	public Shapefile(byte[] buffer) throws Exception {
		polygonesArray = new ArrayList<float[]>();
		polygonesBoundsArray = new ArrayList<ShapeBounds>();
		
		init(buffer);
	}

	/**
	 * Combines four bytes with the most significant first; the header's length fields and record
	 * headers use this order.
	 */
	long bigEndianInt(byte[] buffer, int offset)
	{
		long dwResult = 0;
		dwResult = (dwResult << 8) | Util.byte2Int(buffer[offset + 0]);
		dwResult = (dwResult << 8) | Util.byte2Int(buffer[offset + 1]);
		dwResult = (dwResult << 8) | Util.byte2Int(buffer[offset + 2]);
		dwResult = (dwResult << 8) | Util.byte2Int(buffer[offset + 3]);

		return dwResult;
	}

	/**
	 * Same as bigEndianInt but with the least significant byte first, as used for the version,
	 * type, count and index fields.
	 */
	long littleEndianInt(byte[] buffer, int offset)
	{
		long dwResult = 0;
		dwResult = (dwResult << 8) | Util.byte2Int(buffer[offset + 3]);
		dwResult = (dwResult << 8) | Util.byte2Int(buffer[offset + 2]);
		dwResult = (dwResult << 8) | Util.byte2Int(buffer[offset + 1]);
		dwResult = (dwResult << 8) | Util.byte2Int(buffer[offset + 0]);

		return dwResult;
	}
	
	
	/**
	 * A buffer whose first big-endian int is not 9994, whose version is not 1000, or whose type is
	 * unsupported leaves both lists empty without throwing.
	 */
	public void init(byte[] buffer) throws Exception {
	    int offset = 0;
		long nShapefileType;
		long nTotalContentLength = 100;
	
		if (this.bigEndianInt(buffer, offset) == 9994L)
		{
			offset += 6 * 4;
			// The header stores the length in 16-bit words, so doubling gives bytes; for example,
			// 50 words gives a 100-byte file.
			fileLength = 2 * this.bigEndianInt(buffer, offset);
			offset += 4;
	
			m_nVersion = this.littleEndianInt(buffer, offset);
			if (m_nVersion == 1000)
			{
				offset += 4;
				nShapefileType = this.littleEndianInt(buffer, offset);
				shapefileType = nShapefileType;
	
				if (shapefileType == ShapeTypes.kShapeTypePolyline || shapefileType == ShapeTypes.kShapeTypePolygon)
				{
					offset += 4;
	
					// Extents
					extendLeft = ByteBuffer.wrap(buffer, offset, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
					offset += 8;
					extendBottom = ByteBuffer.wrap(buffer, offset, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
					offset += 8;
					extendRight = ByteBuffer.wrap(buffer, offset, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
					offset += 8;
					extendTop = ByteBuffer.wrap(buffer, offset, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
					// Moves from the ymax field at 60 to byte 100, skipping the remaining header
					// ranges; records start there.
					offset += 40;
	
					do {
						// Starts at 100 for the header, so a file holding only a header parses no
						// records.
						if (nTotalContentLength >= fileLength)
							break;
	
						// read object number
						this.bigEndianInt(buffer, offset);
						offset += 4;
	
						// read content length
						long nContentLength = this.bigEndianInt(buffer, offset);
						// Adds each record's 8-byte header plus its content, given in words. For
						// example, content length 64 adds 8 + 128 = 136 bytes; the loop stops once
						// the sum reaches fileLength.
						nTotalContentLength = nTotalContentLength + 8 + 2 * nContentLength;
						offset += 4;
	
						nShapefileType = this.littleEndianInt(buffer, offset);
						offset += 4;
	
						// parsePolyline returns the offset just past the last point, which is
						// where the next record header begins.
						if (nShapefileType == ShapeTypes.kShapeTypePolyline || nShapefileType == ShapeTypes.kShapeTypePolygon)
							offset = this.parsePolyline(buffer, offset);
	
					} while(nTotalContentLength != fileLength);
					
				}
				else
					System.err.println("Shapetype " + ShapeTypes.shapefileTypeAsString( (int)shapefileType ) + " not supported!");
			}
		}
	}
	
	/**
	 * Reads one record body after its type field: a 32-byte box, the part and point counts, the
	 * part start indices, then x,y doubles. Returns the offset after the points.
	 */
	int parsePolyline(byte[] buffer, int offset)
	{
		// skip bounds
		for (long i=0; i<=3; i++)
			offset += 8;
	
		// read number of parts
		long nNumParts = this.littleEndianInt(buffer, offset);
		offset += 4;

		// read number of points
		long nNumPoints = this.littleEndianInt(buffer, offset);
		offset += 4;

		// read positions
		ArrayList<Long> polygoneSplits = new ArrayList<Long>();
		for (long i=0; i<nNumParts; i++)
		{
			long nPart = this.littleEndianInt(buffer, offset);
			offset += 4;
	
			polygoneSplits.add(nPart);
		}
		
		float[] polygonePoints = null;
		int polygonePointIndex = 0;
		int polygoneIndex = 0;
		ShapeBounds polygoneBounds = null;
		
		for (int index=0; index<nNumPoints; index++)
		{
			// new polygone?
			if (polygoneIndex < polygoneSplits.size() && index == polygoneSplits.get(polygoneIndex))
			{
				// create new array
				int length;
				// Part length is the gap to the next start index, or the distance to the end for
				// the last part. For example, starts [0,5] with 12 points give parts of 5 and 7
				// points.
				if (polygoneIndex + 1 < polygoneSplits.size())
					// length of polygone = difference to next split value
					length = (int)(polygoneSplits.get(polygoneIndex + 1) - polygoneSplits.get(polygoneIndex));
				else
					// last polygone. length = to end of range
					length = (int)(nNumPoints - polygoneSplits.get(polygoneIndex));
				polygonePoints = new float[length * 2];
				polygonesArray.add(polygonePoints);
				polygonePointIndex = 0;
	
				// create new bounds object
				polygoneBounds = new ShapeBounds();
				polygonesBoundsArray.add(polygoneBounds);
				// Inverted extremes, so the first point sets both min and max.
				polygoneBounds.minLatitude = 90;
				polygoneBounds.maxLatitude = -90;
				polygoneBounds.minLongitude = 180;
				polygoneBounds.maxLongitude = -180;
	
				// found a new polygone
				polygoneIndex++;
			}

			// read coordinates and store in array
			double east = ByteBuffer.wrap(buffer, offset, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
			offset += 8;
			double north = ByteBuffer.wrap(buffer, offset, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
			offset += 8;
			// Stores y (north) before x (east), the reverse of the file's order.
			polygonePoints[polygonePointIndex*2+0] = (float)north;
			polygonePoints[polygonePointIndex*2+1] = (float)east;
			
			// calculate polygone bounding box
			polygoneBounds.maxLatitude = Math.max(polygoneBounds.maxLatitude, north);
			polygoneBounds.minLatitude = Math.min(polygoneBounds.minLatitude, north);
			polygoneBounds.maxLongitude = Math.max(polygoneBounds.maxLongitude, east);
			polygoneBounds.minLongitude = Math.min(polygoneBounds.minLongitude, east);
	
			// next point in this polygone.
			polygonePointIndex++;
		}
	
		return offset;
	}

}
