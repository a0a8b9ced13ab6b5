/*
 * Round-trips small images and sequences through the range coders, the radar, IR and strike patch
 * decoders, the GFS delta coder and the METAR/TAF encoder. It also checks Util's date arithmetic
 * and its little-endian reads. picture and patch build the inputs, and rowMajor gives the layout
 * that the patch decoders fill.
 */
package de.ralsafen.adlconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodersTest {

	// a 6 x 4 picture with values 0..max, image[x][y]
	static byte[][] picture(int max) {
		// Each value is x * (y + 1) mod (max + 1), so column 0 is all 0; for max 5, x = 5 and y =
		// 3 give 20 % 6 = 2.
		byte[][] img = new byte[6][4];
		for (int x = 0; x < 6; x++)
			for (int y = 0; y < 4; y++)
				img[x][y] = (byte) ((x * y + x) % (max + 1));
		return img;
	}

	static byte[] rowMajor(byte[][] img) {
		// Uses the same layout as RadarBriefingV2Coder.decodeRowMajor: x = 2, y = 1 of a 6-wide
		// image goes to index 8.
		byte[] out = new byte[img.length * img[0].length];
		for (int x = 0; x < img.length; x++)
			for (int y = 0; y < img[0].length; y++)
				out[img.length * y + x] = img[x][y];
		return out;
	}

	// header of 12 bytes: byte 0 encoding<<3 + year%8, 2024-05-17 13:45, scale 1, corner, 6 x 4
	static byte[] patch(int encoding, byte[] payload) {
		byte[] b = new byte[12 + payload.length];
		// The encoding sits in the upper five bits, so encoding 0x11 gives 140, which the byte
		// cast stores as -116.
		b[0] = (byte) ((encoding << 3) + 4);
		b[1] = (byte) ((5 << 4) | (17 >> 1));
		// Minute 45 is split: 45 >> 5 = 1 goes into byte 2's low bit, and 45 & 31 = 13 goes into
		// byte 3's top five bits. Hour 13 fills bits 1 to 5 of byte 2.
		b[2] = (byte) (((17 & 1) << 7) | (13 << 1) | (45 >> 5));
		b[3] = (byte) (((45 & 31) << 3) | 1);
		b[9] = 6;
		b[11] = 4;
		System.arraycopy(payload, 0, b, 12, payload.length);
		return b;
	}

	@Test
	public void radarLineSplitAndRangeCodedPatchesDecode() {
		RadarPatch p = new RadarPatch();
		// encoding 0: 14-byte header, 2 x 2, then one run: colour 3 (bits 1 01), length 4 (011)
		p.encoded = new byte[] {4, 5, 17, 13, 45, 1, 0, 0, 0, 0, 0, 2, 0, 2, (byte) 0xAC};
		// 0xAC is 1010 1100: the bits 1 01, then 011, then two zero bits that pad out the byte.
		p.encodedLength = p.encoded.length;
		RadarCoder.decodeRadar(p, null);
		assertArrayEquals(new byte[] {3, 3, 3, 3}, p.decoded);
		assertEquals(17, p.timestampDay);

		byte[][] img = picture(5);
		// Encoding 2 selects RadarBriefingV2Coder's model; the width of 6 comes from header byte
		// 9.
		p.encoded = patch(2, RangeCoder2DUtil.encode(img, RadarBriefingV2Coder.config));
		p.encodedLength = p.encoded.length;
		RadarCoder.decodeRadar(p, null);
		assertEquals(6, p.width);
		assertEquals(45, p.timestampMinute);
		assertArrayEquals(rowMajor(img), p.decoded);
	}

	@Test
	public void irPatchDecodes() {
		byte[][] img = picture(5);
		IRPatch p = new IRPatch();
		// Encoding 0x11 sends the payload to IRBriefingV1Coder's model.
		p.encoded = patch(0x11, RangeCoder2DUtil.encode(img, IRBriefingV1Coder.config));
		p.encodedLength = p.encoded.length;
		IRCoder.decodeIR(p, null);
		assertEquals(13, p.timestampHour);
		assertArrayEquals(rowMajor(img), p.decoded);
	}

	@Test
	public void strikePatchesDecodeAndTheLastRunIsClipped() {
		byte[][] img = picture(2);
		StrikePatch p = new StrikePatch();
		p.encoded = patch(10, RangeCoder2DUtil.encode(img, StrikeBriefingV2Coder.config));
		p.encodedLength = p.encoded.length;
		StrikeCoder.decodeStrike(p);
		assertArrayEquals(rowMajor(img), p.decoded);

		// encoding 8, 2 x 2: a run of 256 strikes (bits 0, 11111111) fills the patch and stops there
		p.encoded = new byte[] {(byte) (8 << 3), 5, 17, 13, 45, 1, 0, 0, 0, 0, 0, 2, 0, 2, 0x7F, (byte) 0x80};
		p.encodedLength = p.encoded.length;
		StrikeCoder.decodeStrike(p);
		assertArrayEquals(new byte[] {1, 1, 1, 1}, p.decoded);
	}

	@Test
	public void rangeCoderTakesByteValuesAbove127() {
		int[] freq = new int[256];
		Arrays.fill(freq, 1);
		// One context with 256 equal frequencies. The cast below stores the values 128..255 as
		// negative bytes, which the round trip must restore.
		RangeCoder2DConfig bytes = new RangeCoder2DConfig() {
			{ statModelCumul = new int[][] {GFSDataCoder.comulateStatModel(freq)}; }
			public int getContext(byte[][] data2D, int x, int y) { return 0; }
		};
		byte[][] img = new byte[16][16];
		for (int x = 0; x < 16; x++)
			for (int y = 0; y < 16; y++)
				img[x][y] = (byte) (16 * y + x);
		assertArrayEquals(img, RangeCoder2DUtil.decode(RangeCoder2DUtil.encode(img, bytes), 16, 16, bytes));
	}

	@Test
	public void gfsDeltasRoundTripThroughEachModel() {
		int[][] models = {GFSBriefing.windDirStatModelCumul, GFSBriefing.windSpeedStatModelCumul, GFSBriefing.tempStatModelCumul};
		int[] symbols = {24, 40, 128};
		for (int m = 0; m < 3; m++) {
			byte[] deltas = new byte[50];
			// 7 shares no factor with 24 or 40, so 50 values reach every symbol of those two
			// models; with 128 symbols they give 50 distinct ones.
			for (int i = 0; i < deltas.length; i++)
				deltas[i] = (byte) ((i * 7) % symbols[m]);
			byte[] coded = GFSDataCoder.encode(deltas, models[m]);
			assertArrayEquals(deltas, GFSDataCoder.decode(coded, 0, coded.length, deltas.length, models[m]));
		}
		// wind direction 0, 0, +1, -1, 0, +2, 0, 0, 0: the last symbol needs the final flush byte
		byte[] turns = {0, 0, 1, 23, 0, 2, 0, 0, 0};
		// 23 is 24 - 1, the -1 turn in the mod-24 scheme.
		byte[] coded = GFSDataCoder.encode(turns, models[0]);
		assertArrayEquals(turns, GFSDataCoder.decode(coded, 0, coded.length, turns.length, models[0]));
	}

	@Test
	public void metarTafReportsReplaceTheirOwnKind() {
		Data.metarTafLength = 0;
		byte[] packet = MetarTafEncoderV2.encode("METAR EDDF 171320Z 27010KT 9999 FEW030 18/09 Q1015");
		Data.dataMetarTafInsert(MetarTafEncoderV2.decode(packet, 0));
		Data.dataMetarTafInsert("TAF EDDF 171100Z 1712/1818 27010KT 9999 SCT030");
		Data.dataMetarTafInsert("METAR EDDF 171350Z 28012KT 9999 FEW035 19/09 Q1014");
		// The later METAR replaced the first one, the TAF stayed, and the newest report sits at
		// index 0.
		assertEquals(2, Data.metarTafLength);
		assertEquals("METAR EDDF 171350Z 28012KT 9999 FEW035 19/09 Q1014", Util.byte2StrNullTerminated(Data.metarTafData[0]));
		assertEquals("EDDF", Util.metGetIcao(Util.byte2StrNullTerminated(Data.metarTafData[1])));
	}

	@Test
	public void minutesSince2000CountLeapDaysOfPastYears() {
		// 2024 is a leap year, yet its last day still counts as one day. 2000 has 366 days. 2100
		// is not a leap year, so Feb 28 to Mar 1 is one day.
		assertEquals(24 * 60, Util.date2MinutesSince2000(2025, 1, 1, 0, 0) - Util.date2MinutesSince2000(2024, 12, 31, 0, 0));
		assertEquals(366 * 24 * 60, Util.date2MinutesSince2000(2001, 1, 1, 0, 0) - Util.date2MinutesSince2000(2000, 1, 1, 0, 0));
		assertEquals(24 * 60, Util.date2MinutesSince2000(2100, 3, 1, 0, 0) - Util.date2MinutesSince2000(2100, 2, 28, 0, 0));
	}

	@Test
	public void littleEndianReadsTakeAStreamThatDeliversInPieces() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Util.writeIntLittleEndian(out, 5000);
		Util.writeDoubleLittleEndian(out, 50.033333);
		// The 12 bytes arrive in pieces of 1, 7 and 4. The int spans the first two pieces and the
		// double spans the last two, so each read must keep reading until it has all its bytes.
		byte[] b = out.toByteArray();
		// each piece answers a read call alone, as a network stream may
		SequenceInputStream in = new SequenceInputStream(new SequenceInputStream(new ByteArrayInputStream(b, 0, 1),
				new ByteArrayInputStream(b, 1, 7)), new ByteArrayInputStream(b, 8, 4));
		assertEquals(5000, Util.readIntLittleEndian(in));
		assertEquals(50.033333, Util.readDoubleLittleEndian(in), 0);
	}
}
