/*
 * Keeps the app's weather and flight data in static fields and stores each kind in its own private
 * app file through MainActivity.mainActivity. The kinds are radar, IR and strike patches, a GFS
 * blob, METAR/TAF texts, minima, a flight plan, an inbox, contacts, satellite settings,
 * credentials and a callsign. Each kind has a write and a read method, and most also have a delete
 * method; reads check the file size before parsing, fall back to older file names or layouts, and
 * raise a MainActivity serial counter so other code can see that the data changed. Within this
 * class the MovingMapView patch lists change only inside the copy and clear methods, which hold a
 * counter-based lock. Errors are logged with Log.i and never thrown to callers.
 */
package de.ralsafen.adlconnect;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Hashtable;

public class Data {
    /**
     * Values for callsignMode. The field defaults to the manual mode further down.
     */
    final static int CALLSIGN_MODE_AUTO = 0;
    final static int CALLSIGN_MODE_MANUAL = 1;

    /**
     * Raw GFS bytes as last copied or loaded. gfsPatchRawLength counts the valid bytes, which in
     * the old file layout is read separately and need not equal the array length.
     */
    static byte[] gfsPatchRaw;
    static byte[] minima;
    static int gfsPatchRawLength = 0;
    /**
     * Set to true each time dataGFSCopy stores new bytes; no method in this class sets it back to
     * false.
     */
    static boolean gfsPatchRawDecode = true;
    /**
     * Sixteen slots of 512 bytes, each holding one null-terminated METAR or TAF text with the
     * newest in slot 0. metarTafLength counts the used slots, kept at 16 or less by the insert and
     * read code.
     */
    static byte[][] metarTafData = new byte[16][512];
    static int metarTafLength = 0;
    /**
     * Number of valid bytes in minima. Readers reset it to 0 before loading, so a failed load
     * leaves it at 0 and the cache empty.
     */
    static int minimaLength = 0;
    /**
     * Maps a station code string to an encoded value (minIndex << 1) + minWind. It is rebuilt from
     * scratch by dataMinimaGenerateCache on every load or copy.
     */
    static Hashtable<String, Integer> minimaCache = new Hashtable<>(1024);

    /**
     * Logs under an empty tag, like every other log call in this class.
     */
    static void logIntValue(String desc, int value) {
        Log.i("", desc + ": " + value);
    }

    /**
     * A slot's decoded image; the decoders rebuild it from the .bin, so a missing .cache (sample
     * data ships none) gives an empty one instead of skipping the slot.
     */
    static byte[] readCache(String name) throws java.io.IOException {
        try {
            // Util.getData's result is used as the file's full contents. Any IOException other
            // than a missing file passes to the caller's catch-all and ends that caller's read
            // loop.
            return Util.getData(MainActivity.mainActivity.openFileInput(name));
        } catch (FileNotFoundException exc) {
            return new byte[0];
        }
    }

    /**
     * Removes slots 0 to 6 in both name schemes. Readers look only at slots 0 to 4, and the copy
     * methods keep at most 3 patches. Context.deleteFile returns false for a missing file instead
     * of throwing, so each call here is harmless when the file is absent.
     */
    static void dataDeleteRadar() {
        // Delete files in the old encoding
        MainActivity.mainActivity.deleteFile("adl_rada.bin");
        // Each slot has a .bin file with the encoded patch and a .cache file with the decoded
        // image.
        MainActivity.mainActivity.deleteFile("adl_rad0.bin");
        MainActivity.mainActivity.deleteFile("adl_rad0.cache");
        MainActivity.mainActivity.deleteFile("adl_rad1.bin");
        MainActivity.mainActivity.deleteFile("adl_rad1.cache");
        MainActivity.mainActivity.deleteFile("adl_rad2.bin");
        MainActivity.mainActivity.deleteFile("adl_rad2.cache");
        MainActivity.mainActivity.deleteFile("adl_rad3.bin");
        MainActivity.mainActivity.deleteFile("adl_rad3.cache");
        MainActivity.mainActivity.deleteFile("adl_rad4.bin");
        MainActivity.mainActivity.deleteFile("adl_rad4.cache");
        MainActivity.mainActivity.deleteFile("adl_rad5.bin");
        MainActivity.mainActivity.deleteFile("adl_rad5.cache");
        MainActivity.mainActivity.deleteFile("adl_rad6.bin");
        MainActivity.mainActivity.deleteFile("adl_rad6.cache");

        // Delete files in the V24 encoding
        MainActivity.mainActivity.deleteFile("adl_rad_v24_0.bin");
        // V24 names put "_v24_" before the slot index; dataWriteRadar writes only these names.
        MainActivity.mainActivity.deleteFile("adl_rad_v24_0.cache");
        MainActivity.mainActivity.deleteFile("adl_rad_v24_1.bin");
        MainActivity.mainActivity.deleteFile("adl_rad_v24_1.cache");
        MainActivity.mainActivity.deleteFile("adl_rad_v24_2.bin");
        MainActivity.mainActivity.deleteFile("adl_rad_v24_2.cache");
        MainActivity.mainActivity.deleteFile("adl_rad_v24_3.bin");
        MainActivity.mainActivity.deleteFile("adl_rad_v24_3.cache");
        MainActivity.mainActivity.deleteFile("adl_rad_v24_4.bin");
        MainActivity.mainActivity.deleteFile("adl_rad_v24_4.cache");
        MainActivity.mainActivity.deleteFile("adl_rad_v24_5.bin");
        MainActivity.mainActivity.deleteFile("adl_rad_v24_5.cache");
        MainActivity.mainActivity.deleteFile("adl_rad_v24_6.bin");
        MainActivity.mainActivity.deleteFile("adl_rad_v24_6.cache");
    }

    /**
     * Uses the same counter lock as dataRadarCopy: it raises radarPatchesLock and sleeps in 50 ms
     * steps until its count is the only one. It then empties the patch list and recycles and drops
     * the cached bitmaps, and lowers the counter at the end.
     */
    static synchronized void dataClearMemoryRadar() {
        MainActivity.radarPatchesLock++;
        while (MainActivity.radarPatchesLock > 1) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The patch list is emptied only while a map view exists, but the bitmap lists below are
        // cleared in every case.
        if (MovingMapView.movingMapView != null) {
            MovingMapView.radarPatches.clear();
        }

        // Each bitmap is recycled before its list is cleared, so its pixel memory is released and
        // not only the reference.
        for (int i = 0; i < MovingMapView.radarPatchImagesBG.size(); i++) {
            MovingMapView.radarPatchImagesBG.get(i).recycle();
        }

        for (int i = 0; i < MovingMapView.radarPatchImagesFG.size(); i++) {
            MovingMapView.radarPatchImagesFG.get(i).recycle();
        }

        // Clearing after the recycle loops leaves the lists empty, so no recycled bitmap stays
        // reachable from them.
        MovingMapView.radarPatchImagesBG.clear();
        MovingMapView.radarPatchImagesFG.clear();
        MovingMapView.radarPatchImagesFGScaleUp.clear();

        MainActivity.radarPatchesLock--;
    }

    /**
     * Saves the current radar patches, one .bin and one .cache file per list index. Everything is
     * deleted first, so slots left over from a longer earlier list do not survive. For example, a
     * list that shrank from 3 patches to 2 leaves no slot-2 files. The first exception stops the
     * rest of the loop, and it is only logged.
     */
    static void dataWriteRadar() {
        OutputStream out = null;

        Log.i("", "dataWriteRadar...\r\n");
        try {
            // Delete old files if present
            dataDeleteRadar();

            // Write new files
            for (int i = 0; i < MovingMapView.radarPatches.size(); i++) {
                // Mode 0 is MODE_PRIVATE, which replaces any existing file of that name.
                out = MainActivity.mainActivity.openFileOutput("adl_rad_v24_" + i + ".bin", 0); //MODE_PRIVATE
                out.write(MovingMapView.radarPatches.get(i).encoded);
                out.close();

                // The decoded image goes to the matching .cache name, which readCache loads back
                // at start-up.
                out = MainActivity.mainActivity.openFileOutput("adl_rad_v24_" + i + ".cache", 0); //MODE_PRIVATE
                out.write(MovingMapView.radarPatches.get(i).decoded);
                out.close();
            }
        } catch (Exception exc) {
            Log.i("", "", exc);
        } finally {
            // This close handles the case where a write threw before the in-loop close. A
            // FileOutputStream that is already closed ignores a second close.
            try { if (out != null) out.close(); } catch (Exception exc) { Log.i("", "", exc); }
        }
        Log.i("", "dataWriteRadar done\r\n");
    }

    /**
     * Loads radar slots 0 to 4, first from old-format files converted to V24 in memory, then from
     * V24 files. Every loaded patch passes through dataRadarCopy, which replaces entries with the
     * same timestamp and re-sorts the list, so the order of loading does not fix the final order.
     * A missing slot file is skipped; any other exception ends the whole read.
     */
    static void dataReadRadar() {
        int size;
        int decodedLength;

        try {
            // Old encoding, converted to V24
            for (int i = 0; i < 5; i++) {
                try {
                    // A FileNotFoundException here skips only this slot, because the inner catch
                    // swallows it.
                    byte[] b = Util.getData(MainActivity.mainActivity.openFileInput("adl_rad" + i + ".bin"));
                    size = b.length;
                    logIntValue("adl_rad*.bin size", size);

                    // A zero-length file also passes this check and reaches dataRadarCopy.
                    if (size >= 0) {
                        // When there is no .cache file, readCache returns an empty array, so the
                        // slot is still decoded from the .bin.
                        byte[] decoded = readCache("adl_rad" + i + ".cache");
                        decodedLength = decoded.length;
                        logIntValue("adl_rad*.cache decodedLength", decodedLength);

                        // The conversion rewrites b in place. The copy below uses the size taken
                        // before the call.
                        RadarCoder.radOldToV24Encoding(b);
                        // Offset 0 and the whole file length pass the full buffer to the copy.
                        dataRadarCopy(b, 0, size, decoded);
                    }
                } catch (FileNotFoundException exc) {
                }
            }

            // V24 encoding
            for (int i = 0; i < 5; i++) {
                try {
                    byte[] b = Util.getData(MainActivity.mainActivity.openFileInput("adl_rad_v24_" + i + ".bin"));
                    size = b.length;
                    logIntValue("adl_rad_v24_*.bin size", size);

                    if (size >= 0) {
                        byte[] decoded = readCache("adl_rad_v24_" + i + ".cache");
                        decodedLength = decoded.length;
                        logIntValue("adl_rad_v24_*.cache decodedLength", decodedLength);
                        dataRadarCopy(b, 0, size, decoded);
                    }
                } catch (FileNotFoundException exc) {
                }
            }
        } catch (Exception exc) {
            // Reaching this handler skips every remaining slot in both loops.
            Log.i("", "", exc);
        }
    }

    /**
     * Copies length bytes of src from offset into a new patch and decodes it with the given image
     * bytes. It then merges the patch into MovingMapView.radarPatches, which ends newest first by
     * timestampCompare, with at most 3 entries, and with no entry more than 60 older than the
     * head. The cached bitmaps are then dropped and radarStrikeSerial is raised.
     */
    static synchronized void dataRadarCopy(byte[] src, int offset, int length, byte[] decoded) {
        // The counter works as a lock: a caller raises it, then sleeps in 50 ms steps until its
        // own count is the only one (value 1). The finally lowers it again on every way out of
        // this method, or later callers would wait forever. Data's copy and clear methods are
        // synchronized, so two of them never raise it together and then wait on each other. An
        // interrupt does not end the wait.
        MainActivity.radarPatchesLock++;
        while (MainActivity.radarPatchesLock > 1) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            // The patch gets its own array, so later changes to src do not reach it.
            RadarPatch radarPatch = new RadarPatch();

            radarPatch.encodedLength = length;
            radarPatch.encoded = new byte[length];
            System.arraycopy(src, offset, radarPatch.encoded, 0, length);

            // timestampCompare and height, compared below, are read only after this decode call.
            RadarCoder.decodeRadar(radarPatch, decoded);

            // Solve duplicates and place it in the list with the newest first
            for (int i = 0; i <= MovingMapView.radarPatches.size(); i++) {
                // The loop runs one past the last index. Reaching index size means no entry shared
                // the timestamp, so the patch is appended. With timestamps [50, 40], a new 40
                // replaces index 1, while a new 45 is appended as [50, 40, 45].
                if (i == MovingMapView.radarPatches.size()) {
                    // Add the new element to the list
                    MovingMapView.radarPatches.add(radarPatch);
                    break;
                } else {
                    // Check, if the patch at position i is redundant
                    if (MovingMapView.radarPatches.get(i).timestampCompare == radarPatch.timestampCompare) {
                        // Replace it
                        MovingMapView.radarPatches.remove(i);
                        // A replacement keeps the old position, so the list size does not change
                        // for a duplicate.
                        MovingMapView.radarPatches.add(i, radarPatch);
                        break;
                    }
                }
            }

            // Sort the list
            for (int i = 0; i < MovingMapView.radarPatches.size(); i++) {
                // Bubble sort into descending timestampCompare: size passes, each over every
                // neighbouring pair. Continuing the example, [50, 40, 45] becomes [50, 45, 40]
                // when j = 1 finds 40 < 45.
                for (int j = 0; j < MovingMapView.radarPatches.size() - 1; j++) {
                    if (MovingMapView.radarPatches.get(j).timestampCompare < MovingMapView.radarPatches.get(j + 1).timestampCompare) {
                        // Swap bubblesort
                        RadarPatch tmp = MovingMapView.radarPatches.get(j);
                        // remove(j) followed by add(j + 1, tmp) swaps the two neighbours, because
                        // the later element first moves down to index j.
                        MovingMapView.radarPatches.remove(j);
                        MovingMapView.radarPatches.add(j + 1, tmp);
                    }
                }
            }

            // Limit the number of patches
            if (MainActivity.isLowPerformance()) {
                // Low performance limitations

                // Limitation: The first patch is exempt from being removed.
                while (MovingMapView.radarPatches.size() > 1) {
                    // If the last patch is higher than 600, remove it
                    if (MovingMapView.radarPatches.get(MovingMapView.radarPatches.size() - 1).height > 600) {
                        // On low-performance devices only: because the list is sorted, this drops
                        // the oldest patches one by one while the oldest is taller than 600,
                        // stopping at the first that is not or when one patch is left.
                        MovingMapView.radarPatches.remove(MovingMapView.radarPatches.size() - 1);
                    } else {
                        // Otherwise quit the loop
                        break;
                    }
                }
            }

            // Limitation: Maximal 3 patches
            while (MovingMapView.radarPatches.size() > 3) {
                // Trims from the end, so the oldest patches go first.
                MovingMapView.radarPatches.remove(MovingMapView.radarPatches.size() - 1);
            }
            if (MovingMapView.radarPatches.size() > 0) {
                // A single remaining patch is compared with itself, where t + 60 < t is false, so
                // the loop always stops with one patch. Example: with a head at 200 and an oldest
                // at 130, 130 + 60 = 190 < 200, so 130 is removed.
                while (MovingMapView.radarPatches.get(MovingMapView.radarPatches.size() - 1).timestampCompare + 60 < MovingMapView.radarPatches.get(0).timestampCompare) {
                    // Drop patches more than 60 older than the newest one, keeping at least 1 patch
                    MovingMapView.radarPatches.remove(MovingMapView.radarPatches.size() - 1);
                }
            }

            // Cached bitmaps belong to the old list, so they are recycled and dropped while a map
            // view exists.
            if (MovingMapView.movingMapView != null) {
                // The FG scale-up list is only cleared below; only the BG and FG lists are
                // recycled.
                for (int i = 0; i < MovingMapView.radarPatchImagesBG.size(); i++) {
                    MovingMapView.radarPatchImagesBG.get(i).recycle();
                }
                MovingMapView.radarPatchImagesBG.clear();
                for (int i = 0; i < MovingMapView.radarPatchImagesFG.size(); i++) {
                    MovingMapView.radarPatchImagesFG.get(i).recycle();
                }
                MovingMapView.radarPatchImagesFG.clear();
                MovingMapView.radarPatchImagesFGScaleUp.clear();

                // Try to clean old bitmaps from memory
                System.gc();
            }

            // Raised on every successful merge, including duplicate replacements.
            MainActivity.radarStrikeSerial++;
        } finally {
            MainActivity.radarPatchesLock--;
        }
    }

    /**
     * Deletes slots 0 to 4 in both name schemes; the IR readers use the same five slots.
     */
    static void dataDeleteIR() {
        // Delete files in the old encoding
        MainActivity.mainActivity.deleteFile("adl_ir.bin");
        MainActivity.mainActivity.deleteFile("adl_ir0.bin");
        MainActivity.mainActivity.deleteFile("adl_ir0.cache");
        MainActivity.mainActivity.deleteFile("adl_ir1.bin");
        MainActivity.mainActivity.deleteFile("adl_ir1.cache");
        MainActivity.mainActivity.deleteFile("adl_ir2.bin");
        MainActivity.mainActivity.deleteFile("adl_ir2.cache");
        MainActivity.mainActivity.deleteFile("adl_ir3.bin");
        MainActivity.mainActivity.deleteFile("adl_ir3.cache");
        MainActivity.mainActivity.deleteFile("adl_ir4.bin");
        MainActivity.mainActivity.deleteFile("adl_ir4.cache");

        // Delete files in the V24 encoding
        MainActivity.mainActivity.deleteFile("adl_ir_v24_0.bin");
        MainActivity.mainActivity.deleteFile("adl_ir_v24_0.cache");
        MainActivity.mainActivity.deleteFile("adl_ir_v24_1.bin");
        MainActivity.mainActivity.deleteFile("adl_ir_v24_1.cache");
        MainActivity.mainActivity.deleteFile("adl_ir_v24_2.bin");
        MainActivity.mainActivity.deleteFile("adl_ir_v24_2.cache");
        MainActivity.mainActivity.deleteFile("adl_ir_v24_3.bin");
        MainActivity.mainActivity.deleteFile("adl_ir_v24_3.cache");
        MainActivity.mainActivity.deleteFile("adl_ir_v24_4.bin");
        MainActivity.mainActivity.deleteFile("adl_ir_v24_4.cache");
    }

    /**
     * Same counter-lock pattern as dataClearMemoryRadar, applied to irPatchesLock, irPatches and
     * the IR bitmap lists.
     */
    static synchronized void dataClearMemoryIR() {
        // irPatchesLock works apart from the radar and strike counters, so IR work never waits on
        // radar work.
        MainActivity.irPatchesLock++;
        while (MainActivity.irPatchesLock > 1) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // As for radar, the patch list is emptied only while a map view exists, while the bitmaps
        // are always released.
        if (MovingMapView.movingMapView != null) {
            MovingMapView.irPatches.clear();
        }
        for (int i = 0; i < MovingMapView.irPatchImages.size(); i++) {
            MovingMapView.irPatchImages.get(i).recycle();
        }
        MovingMapView.irPatchImages.clear();
        MovingMapView.irPatchImagesScaleUp.clear();

        MainActivity.irPatchesLock--;
    }

    /**
     * Same scheme as dataWriteRadar, with the IR file names: delete all slots, then write one .bin
     * and one .cache file per list index.
     */
    static void dataWriteIR() {
        OutputStream out = null;
        Log.i("", "dataWriteIR...\r\n");
        try {
            // Delete old files if present
            dataDeleteIR();

            // Write new files
            for (int i = 0; i < MovingMapView.irPatches.size(); i++) {
                // Slot numbers follow list positions, so after the copy limits at most slots 0 to
                // 2 are written.
                out = MainActivity.mainActivity.openFileOutput("adl_ir_v24_" + i + ".bin", 0); //MODE_PRIVATE
                out.write(MovingMapView.irPatches.get(i).encoded);
                out.close();

                // The decoded image goes to the matching .cache file for readCache to load later.
                out = MainActivity.mainActivity.openFileOutput("adl_ir_v24_" + i + ".cache", 0); //MODE_PRIVATE
                out.write(MovingMapView.irPatches.get(i).decoded);
                out.close();
            }
        } catch (Exception exc) {
            Log.i("", "", exc);
        } finally {
            try { if (out != null) out.close(); } catch (Exception exc) { Log.i("", "", exc); }
        }
        Log.i("", "dataWriteIR done\r\n");
    }

    /**
     * Same two-pass load as dataReadRadar: old-format slots converted to V24 first, then V24
     * slots, all merged through dataIRCopy.
     */
    static void dataReadIR() {
        int size;
        int decodedLength;

        try {
            // Old encoding, converted to V24
            for (int i = 0; i < 5; i++) {
                try {
                    byte[] b = Util.getData(MainActivity.mainActivity.openFileInput("adl_ir" + i + ".bin"));
                    size = b.length;
                    logIntValue("adl_ir*.bin size", size);
                    // As in the radar reader, an empty file is still handed on.
                    if (size >= 0) {
                        byte[] decoded = readCache("adl_ir" + i + ".cache");
                        decodedLength = decoded.length;
                        logIntValue("adl_ir*.cache decodedLength", decodedLength);

                        // irOldToV24Encoding changes b in place before the copy uses the size read
                        // earlier.
                        IRCoder.irOldToV24Encoding(b);
                        dataIRCopy(b, 0, size, decoded);
                    }
                } catch (FileNotFoundException exc) {
                }
            }

            // V24 encoding
            for (int i = 0; i < 5; i++) {
                try {
                    byte[] b = Util.getData(MainActivity.mainActivity.openFileInput("adl_ir_v24_" + i + ".bin"));
                    size = b.length;
                    logIntValue("adl_ir_v24_*.bin size", size);

                    if (size >= 0) {
                        byte[] decoded = readCache("adl_ir_v24_" + i + ".cache");
                        decodedLength = decoded.length;
                        logIntValue("adl_ir_v24_*.cache decodedLength", decodedLength);
                        dataIRCopy(b, 0, size, decoded);
                    }
                } catch (FileNotFoundException exc) {
                }
            }
        } catch (Exception exc) {
            Log.i("", "", exc);
        }
    }

    /**
     * Same merge as dataRadarCopy, on irPatches guarded by irPatchesLock: copy, decode, replace by
     * timestamp or append, sort newest first, trim on low performance, cap at 3, and drop patches
     * more than 60 older than the head.
     */
    static synchronized void dataIRCopy(byte[] src, int offset, int length, byte[] decoded) {
        // This counter must be lowered on every exit, which the finally at the end of the method
        // does.
        MainActivity.irPatchesLock++;
        while (MainActivity.irPatchesLock > 1) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            // decodeIR takes the image bytes from the .cache file, or an empty array when there is
            // none.
            IRPatch irPatch = new IRPatch();

            irPatch.encodedLength = length;
            irPatch.encoded = new byte[length];
            // The patch owns a copy of the encoded bytes.
            System.arraycopy(src, offset, irPatch.encoded, 0, length);

            IRCoder.decodeIR(irPatch, decoded);

            // Solve duplicates and place it in the list with the newest first
            for (int i = 0; i <= MovingMapView.irPatches.size(); i++) {
                // Index size is reached only when no existing entry shares the timestamp, and then
                // the patch is appended.
                if (i == MovingMapView.irPatches.size()) {
                    // Add the new element to the list
                    MovingMapView.irPatches.add(irPatch);
                    break;
                } else {
                    // Check, if the patch at position i is redundant
                    if (MovingMapView.irPatches.get(i).timestampCompare == irPatch.timestampCompare) {
                        // Replace it
                        MovingMapView.irPatches.remove(i);
                        // Same in-place replacement as for radar, keeping the list size.
                        MovingMapView.irPatches.add(i, irPatch);
                        break;
                    }
                }
            }

            // Sort the list
            for (int i = 0; i < MovingMapView.irPatches.size(); i++) {
                // Descending bubble sort, the same as the radar sort.
                for (int j = 0; j < MovingMapView.irPatches.size() - 1; j++) {
                    if (MovingMapView.irPatches.get(j).timestampCompare < MovingMapView.irPatches.get(j + 1).timestampCompare) {
                        // Swap bubblesort
                        IRPatch tmp = MovingMapView.irPatches.get(j);
                        MovingMapView.irPatches.remove(j);
                        MovingMapView.irPatches.add(j + 1, tmp);
                    }
                }
            }

            // Limit the number of patches

            if (MainActivity.isLowPerformance()) {
                // Low performance limitations

                // Limitation: The first patch is exempt from being removed.
                while (MovingMapView.irPatches.size() > 1) {
                    // If the last patch is higher than 600, remove it
                    if (MovingMapView.irPatches.get(MovingMapView.irPatches.size() - 1).height > 600) {
                        // The oldest entry is removed first on low-performance devices while it is
                        // taller than 600 and more than one patch remains.
                        MovingMapView.irPatches.remove(MovingMapView.irPatches.size() - 1);
                    } else {
                        // Otherwise quit the loop
                        break;
                    }
                }
            }

            // Limitation: Maximal 3 patches
            while (MovingMapView.irPatches.size() > 3) {
                // Cap of 3, dropping the oldest.
                MovingMapView.irPatches.remove(MovingMapView.irPatches.size() - 1);
            }
            if (MovingMapView.irPatches.size() > 0) {
                // Terminates for the same reason as the radar loop: the head compared with itself
                // never satisfies the test.
                while (MovingMapView.irPatches.get(MovingMapView.irPatches.size() - 1).timestampCompare + 60 < MovingMapView.irPatches.get(0).timestampCompare) {
                    // Drop patches more than 60 older than the newest one, keeping at least 1 patch
                    MovingMapView.irPatches.remove(MovingMapView.irPatches.size() - 1);
                }
            }

            // Only irPatchImages is recycled here; irPatchImagesScaleUp is left as it is.
            if (MovingMapView.movingMapView != null) {
                for (int i = 0; i < MovingMapView.irPatchImages.size(); i++) {
                    MovingMapView.irPatchImages.get(i).recycle();
                }
                MovingMapView.irPatchImages.clear();

                // Try to clean old bitmaps from memory
                System.gc();
            }

            // The IR merge raises the same serial as radar and strike.
            MainActivity.radarStrikeSerial++;
        } finally {
            MainActivity.irPatchesLock--;
        }
    }

    /**
     * Strike slots have only .bin files, so there is no .cache file to delete.
     */
    static void dataDeleteStrike() {
        // Delete files in the old encoding
        MainActivity.mainActivity.deleteFile("adl_stri.bin");
        MainActivity.mainActivity.deleteFile("adl_str0.bin");
        MainActivity.mainActivity.deleteFile("adl_str1.bin");
        MainActivity.mainActivity.deleteFile("adl_str2.bin");
        MainActivity.mainActivity.deleteFile("adl_str3.bin");
        MainActivity.mainActivity.deleteFile("adl_str4.bin");
        MainActivity.mainActivity.deleteFile("adl_str5.bin");
        MainActivity.mainActivity.deleteFile("adl_str6.bin");

        // Delete files in the V24 encoding
        MainActivity.mainActivity.deleteFile("adl_str_v24_0.bin");
        MainActivity.mainActivity.deleteFile("adl_str_v24_1.bin");
        MainActivity.mainActivity.deleteFile("adl_str_v24_2.bin");
        MainActivity.mainActivity.deleteFile("adl_str_v24_3.bin");
        MainActivity.mainActivity.deleteFile("adl_str_v24_4.bin");
        MainActivity.mainActivity.deleteFile("adl_str_v24_5.bin");
        MainActivity.mainActivity.deleteFile("adl_str_v24_6.bin");
    }

    /**
     * Counter lock on strikePatchesLock as in the other clear methods, then the strike list and
     * its bitmaps are released.
     */
    static synchronized void dataClearMemoryStrike() {
        MainActivity.strikePatchesLock++;
        while (MainActivity.strikePatchesLock > 1) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The strike list is emptied only while a map view exists.
        if (MovingMapView.movingMapView != null) {
            MovingMapView.strikePatches.clear();
        }

        for (int i = 0; i < MovingMapView.strikePatchImages.size(); i++) {
            MovingMapView.strikePatchImages.get(i).recycle();
        }
        MovingMapView.strikePatchImages.clear();

        MainActivity.strikePatchesLock--;
    }

    /**
     * Unlike radar and IR, strike patches save only the encoded bytes; the decoded form is rebuilt
     * on load.
     */
    static void dataWriteStrike() {
        OutputStream out = null;
        Log.i("", "dataWriteStrike...\r\n");
        try {
            // Delete old files if present
            dataDeleteStrike();

            // Write new files
            for (int i = 0; i < MovingMapView.strikePatches.size(); i++) {
                // One file per list index after all strike files have been deleted.
                out = MainActivity.mainActivity.openFileOutput("adl_str_v24_" + i + ".bin", 0); //MODE_PRIVATE
                out.write(MovingMapView.strikePatches.get(i).encoded);
                out.close();
            }
        } catch (Exception exc) {
            Log.i("", "", exc);
        } finally {
            try { if (out != null) out.close(); } catch (Exception exc) { Log.i("", "", exc); }
        }
        Log.i("", "dataWriteStrike done\r\n");
    }

    /**
     * Loads strike slots 0 to 4, old format first and then V24, each merged by dataStrikeCopy
     * without any cache image.
     */
    static void dataReadStrike() {
        int size;

        try {
            // Old encoding, converted to V24
            for (int i = 0; i < 5; i++) {
                try {
                    byte[] b = Util.getData(MainActivity.mainActivity.openFileInput("adl_str" + i + ".bin"));
                    size = b.length;
                    logIntValue("adl_str*.bin size", size);
                    if (size >= 0) {
                        // strOldToV24Encoding converts b in place.
                        StrikeCoder.strOldToV24Encoding(b);
                        dataStrikeCopy(b, 0, size);
                    }
                } catch (FileNotFoundException exc) {
                }
            }

            // V24 encoding
            for (int i = 0; i < 5; i++) {
                try {
                    byte[] b = Util.getData(MainActivity.mainActivity.openFileInput("adl_str_v24_" + i + ".bin"));
                    size = b.length;
                    logIntValue("adl_str_v24_*.bin size", size);
                    if (size >= 0) {
                        dataStrikeCopy(b, 0, size);
                    }
                } catch (FileNotFoundException exc) {
                }
            }
        } catch (Exception exc) {
            Log.i("", "", exc);
        }
    }

    /**
     * Same merge as dataRadarCopy, on strikePatches with strikePatchesLock, except that decoding
     * needs no image bytes.
     */
    static synchronized void dataStrikeCopy(byte[] src, int offset, int length) {
        MainActivity.strikePatchesLock++;
        while (MainActivity.strikePatchesLock > 1) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The finally of this try lowers strikePatchesLock however the merge ends.
        try {
            StrikePatch strikePatch = new StrikePatch();

            strikePatch.encodedLength = length;
            strikePatch.encoded = new byte[length];
            System.arraycopy(src, offset, strikePatch.encoded, 0, length);

            // decodeStrike works from the encoded bytes alone.
            StrikeCoder.decodeStrike(strikePatch);

            // Solve duplicates and place it in the list with the newest first
            for (int i = 0; i <= MovingMapView.strikePatches.size(); i++) {
                // Append when no entry with the same timestamp is found, replace in place
                // otherwise.
                if (i == MovingMapView.strikePatches.size()) {
                    // Add the new element to the list
                    MovingMapView.strikePatches.add(strikePatch);
                    break;
                } else {
                    // Check, if the patch at position i is redundant
                    if (MovingMapView.strikePatches.get(i).timestampCompare == strikePatch.timestampCompare) {
                        // Replace it
                        MovingMapView.strikePatches.remove(i);
                        MovingMapView.strikePatches.add(i, strikePatch);
                        break;
                    }
                }
            }

            // Sort the list
            for (int i = 0; i < MovingMapView.strikePatches.size(); i++) {
                for (int j = 0; j < MovingMapView.strikePatches.size() - 1; j++) {
                    if (MovingMapView.strikePatches.get(j).timestampCompare < MovingMapView.strikePatches.get(j + 1).timestampCompare) {
                        // Swap bubblesort
                        StrikePatch tmp = MovingMapView.strikePatches.get(j);
                        MovingMapView.strikePatches.remove(j);
                        MovingMapView.strikePatches.add(j + 1, tmp);
                    }
                }
            }

            // Limit the number of patches

            if (MainActivity.isLowPerformance()) {
                // Low performance limitations

                // Limitation: The first patch is exempt from being removed.
                while (MovingMapView.strikePatches.size() > 1) {
                    // If the last patch is higher than 600, remove it
                    if (MovingMapView.strikePatches.get(MovingMapView.strikePatches.size() - 1).height > 600) {
                        MovingMapView.strikePatches.remove(MovingMapView.strikePatches.size() - 1);
                    } else {
                        // Otherwise quit the loop
                        break;
                    }
                }
            }

            // Limitation: Maximal 3 patches
            while (MovingMapView.strikePatches.size() > 3) {
                MovingMapView.strikePatches.remove(MovingMapView.strikePatches.size() - 1);
            }
            if (MovingMapView.strikePatches.size() > 0) {
                // Age trim as for radar: patches more than 60 older than the head are removed, and
                // the head always stays.
                while (MovingMapView.strikePatches.get(MovingMapView.strikePatches.size() - 1).timestampCompare + 60 < MovingMapView.strikePatches.get(0).timestampCompare) {
                    // Drop patches more than 60 older than the newest one, keeping at least 1 patch
                    MovingMapView.strikePatches.remove(MovingMapView.strikePatches.size() - 1);
                }
            }

            // Only the strike bitmaps are released here.
            if (MovingMapView.movingMapView != null) {
                for (int i = 0; i < MovingMapView.strikePatchImages.size(); i++) {
                    MovingMapView.strikePatchImages.get(i).recycle();
                }
                MovingMapView.strikePatchImages.clear();

                // Try to clean old bitmaps from memory
                System.gc();
            }

            // Strike changes also raise radarStrikeSerial.
            MainActivity.radarStrikeSerial++;
        } finally {
            MainActivity.strikePatchesLock--;
        }
    }

    /**
     * The GFS data uses one current file and one older-format file.
     */
    static void dataDeleteGFS() {
        MainActivity.mainActivity.deleteFile("adl_gfs_.bin");
        MainActivity.mainActivity.deleteFile("adl_gfs0.bin");
    }

    /**
     * Counter lock on gfsLock, then the map's decoded GFS fields are reset to their empty state
     * while a view exists. gfsPatchRaw itself is kept.
     */
    static synchronized void dataClearMemoryGFS() {
        MainActivity.gfsLock++;
        while (MainActivity.gfsLock > 1) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // A minute of -1 and a level count of 0 mark the map's GFS data as absent.
        if (MovingMapView.movingMapView != null) {
            MovingMapView.gfsPatchTimestampMinute = -1;
            MovingMapView.gfsLevelCount = 0;
            MovingMapView.gfsWindDir = null;
            MovingMapView.gfsWindSpeed = null;
            MovingMapView.gfsTemp = null;
        }

        MainActivity.gfsLock--;
    }

    /**
     * Writes gfsPatchRaw unchanged to the current file. When there is no data, an empty file is
     * still created, which dataReadGFS treats as no data because it requires size > 0.
     */
    static void dataWriteGFS() {
        OutputStream out = null;
        Log.i("", "dataWriteGFS...\r\n");
        try {
            // Write new file
            out = MainActivity.mainActivity.openFileOutput("adl_gfs0.bin", 0); //MODE_PRIVATE
            // Without this null check the write would fail; with it, the file is just left empty.
            if (gfsPatchRaw != null)
                out.write(gfsPatchRaw);
            // The older-format file is not removed here; dataDeleteGFS does that.
            out.close();
        } catch (Exception exc) {
            Log.i("", "", exc);
        } finally {
            try { if (out != null) out.close(); } catch (Exception exc) { Log.i("", "", exc); }
        }
        Log.i("", "dataWriteGFS done\r\n");
    }

    /**
     * Loads GFS bytes, preferring the current file. It falls back to the older file only when the
     * current one is missing, not when the current one is empty.
     */
    static void dataReadGFS() {
        int size;
        byte[] b;
        InputStream in;

        // Reset first, so the length stays 0 when no file yields data, even though gfsPatchRaw may
        // still hold an earlier array.
        gfsPatchRawLength = 0;

        try {
            try {
                // The current format is the raw bytes with no header, so the array length is the
                // data length.
                b = Util.getData(MainActivity.mainActivity.openFileInput("adl_gfs0.bin"));
                size = b.length;
                in = new ByteArrayInputStream(b);
                logIntValue("adl_gfs0.bin size", size);
                // An empty file leaves the length at 0 and does not raise the serial.
                if (size > 0) {
                    gfsPatchRaw = b;
                    gfsPatchRawLength = b.length;

                    MainActivity.radarStrikeSerial++;
                }
            } catch (FileNotFoundException exc) {
                try {
                    // Fall back to the old file format
                    b = Util.getData(MainActivity.mainActivity.openFileInput("adl_gfs_.bin"));
                    in = new ByteArrayInputStream(b);
                    size = b.length;
                    logIntValue("adl_gfs_.bin size", size);
                    // The older layout is a 2048-byte buffer followed by a 4-byte little-endian
                    // length, so at least 2052 bytes are needed.
                    if (size >= 2048 + 4) {
                        gfsPatchRaw = new byte[2048];
                        // A ByteArrayInputStream with at least 2048 bytes left fills the whole
                        // buffer in one read.
                        in.read(gfsPatchRaw);
                        // The stored length can be smaller than 2048 when only part of the buffer
                        // was used.
                        gfsPatchRawLength = Util.readIntLittleEndian(in);

                        // The GFS loaders raise radarStrikeSerial, while dataGFSCopy raises
                        // gfsSerial.
                        MainActivity.radarStrikeSerial++;
                    }
                } catch (FileNotFoundException exc1) {
                }
            }
        } catch (Exception exc) {
            Log.i("", "", exc);
        }
    }

    /**
     * Stores length bytes of src from offset as the new GFS data, marks them for decoding, raises
     * gfsSerial and saves them to disk at once.
     */
    static void dataGFSCopy(byte[] src, int offset, int length) {
        // A new array is allocated each time, so the previous gfsPatchRaw is never overwritten in
        // place.
        gfsPatchRaw = new byte[length];
        for (int i = 0; i < length; i++) {
            gfsPatchRaw[i] = src[offset + i];
        }

        gfsPatchRawLength = length;
        gfsPatchRawDecode = true;

        MainActivity.gfsSerial++;

        // This is called last, so the saved file matches the data just stored.
        dataWriteGFS();
    }

    /**
     * The file is 16 × 512 = 8192 bytes of slots plus a 4-byte little-endian count, 8196 bytes in
     * all.
     */
    static void dataMetarTafWrite() {
        Log.i("", "dataWriteMetarTaf...\r\n");
        OutputStream out = null;
        try {
            out = MainActivity.mainActivity.openFileOutput("adl_meta.bin", 0); //MODE_PRIVATE
            // All 16 slots are written, used or not, so the layout has a fixed size.
            for (int i = 0; i < 16; i++) {
                out.write(metarTafData[i]);
            }
            Util.writeIntLittleEndian(out, metarTafLength);
            out.close();
        } catch (Exception exc) {
            Log.i("", "", exc);
        } finally {
            try { if (out != null) out.close(); } catch (Exception exc) { Log.i("", "", exc); }
        }
        Log.i("", "dataWriteMetarTaf done\r\n");
    }

    /**
     * Restores the 16 slots and the count from the current file; smaller files are ignored.
     */
    static void dataMetarTafRead() {
        int size;
        InputStream in;

        try {
            byte[] b = Util.getData(MainActivity.mainActivity.openFileInput("adl_meta.bin"));
            in = new ByteArrayInputStream(b);
            size = b.length;
            logIntValue("adl_meta.bin size", size);
            // 8196 matches the fixed layout written by dataMetarTafWrite.
            if (size >= 16 * 512 + 4) {
                for (int i = 0; i < 16; i++) {
                    in.read(metarTafData[i]);
                }
                metarTafLength = Util.readIntLittleEndian(in);
                // The min keeps the count from exceeding the slot array.
                metarTafLength = Math.min(metarTafLength, 16);

                // The serial is raised only when the file is large enough to be loaded.
                MainActivity.metarTafSerial++;
            }
        } catch (Exception exc) {
            Log.i("", "", exc);
        }
    }

    /**
     * Puts a METAR or TAF text at slot 0. It first removes every stored entry with the same
     * station code and the same kind, METAR or TAF, judged by the text prefix. Text that starts
     * with neither word never matches, so no entry is removed for it. The new text is then cut to
     * 511 characters so that a 512-byte slot can still hold a terminator, the count grows by one
     * up to 16, and the list is saved.
     */
    static void dataMetarTafInsert(String metarTaf) {
        String icaoNew, icaoTmp;

        // Util.metGetIcao gives the station key that each stored entry is compared against.
        icaoNew = Util.metGetIcao(metarTaf);

        Boolean match;

        // Remove older entries of the same type for the same station
        for (int i = 0; i < metarTafLength; i++) {
            // Each slot is turned back into a string up to its null byte before its key is
            // extracted.
            icaoTmp = Util.metGetIcao(Util.byte2StrNullTerminated(metarTafData[i]));
            if (icaoNew.equals(icaoTmp)) {
                match = false;
                if (metarTaf.startsWith("TAF")) {
                    if (Util.byte2StrNullTerminated(metarTafData[i]).startsWith("TAF")) {
                        match = true;
                    }
                } else if (metarTaf.startsWith("METAR")) {
                    if (Util.byte2StrNullTerminated(metarTafData[i]).startsWith("METAR")) {
                        match = true;
                    }
                }

                if (match) {
                    // Remove this element
                    for (int j = i; j < metarTafLength - 1; j++) {
                        // Moves every later entry up one slot over the removed one; the last used
                        // slot keeps its old bytes but falls outside the count.
                        System.arraycopy(metarTafData[j + 1], 0, metarTafData[j], 0, 512);
                    }

                    metarTafLength--;
                    // The entry that moved into index i has not been checked yet, so i is stepped
                    // back and the loop re-examines the same index.
                    i--;
                }
            }
        }

        // Push all the old METARs down by one
        for (int i = 15; i > 0; i--) {
            // Shifts slots 0 to 14 down to 1 to 15, dropping slot 15. With 16 entries and no
            // match, the oldest is lost and the count stays 16.
            System.arraycopy(metarTafData[i - 1], 0, metarTafData[i], 0, 512);
        }

        // Insert the new METAR
        Util.stringToByteNullTerminated(metarTaf.substring(0, Math.min(511, metarTaf.length())), metarTafData[0]);

        // Increment the METAR count
        metarTafLength = Math.min(metarTafLength + 1, 16);

        // The serial is raised before saving, so a failed write is only logged and the in-memory
        // change still counts.
        MainActivity.metarTafSerial++;

        // Save the list to disk
        dataMetarTafWrite();
    }

    /**
     * 16-bit hash over the METAR/TAF list: it starts from the count, then for each entry it takes
     * the text bytes from last to first as h = (h * 15 ^ byte) & 0xFFFF. Example: one entry "A"
     * (65) gives h = 1, then 15 ^ 65 = 78.
     */
    static int dataMetarTafCalculateHash() {
        int h = 0;
        // Since h starts at 0, this is just the count masked to 16 bits.
        h = (h ^ metarTafLength) & 0xFFFF;

        for (int i = 0; i < metarTafLength; i++) {
            for (int j = Util.byte2StrNullTerminated(metarTafData[i]).length() - 1; j >= 0; j--) {
                // Multiplication binds tighter than XOR, so this is (h * 15) ^ byte, and the mask
                // then keeps 16 bits.
                h = (h * 15 ^ Util.byte2Int(metarTafData[i][j])) & 0xFFFF;
            }
        }

        // Only bytes before each entry's null terminator take part, so leftovers after the
        // terminator do not change the hash.
        return h;
    }

    /**
     * Both the current and the older minima file names are removed.
     */
    static void dataDeleteMinima() {
        MainActivity.mainActivity.deleteFile("adl_min_.bin");
        MainActivity.mainActivity.deleteFile("adl_min0.bin");
    }

    /**
     * Writes minima unchanged to the current file after deleting both names, so an older-format
     * file cannot be loaded later by mistake.
     */
    static void dataWriteMinima() {
        OutputStream out = null;
        Log.i("", "dataWriteMinima...\r\n");
        try {
            // Delete old files if present
            dataDeleteMinima();

            // Write new file
            out = MainActivity.mainActivity.openFileOutput("adl_min0.bin", 0); //MODE_PRIVATE
            // With no minima, an empty file is written, which dataReadMinima treats as no data.
            if (minima != null) {
                out.write(minima);
            }
            out.close();
        } catch (Exception exc) {
            Log.i("", "", exc);
        } finally {
            try { if (out != null) out.close(); } catch (Exception exc) { Log.i("", "", exc); }
        }
        Log.i("", "dataWriteMinima done\r\n");
    }

    /**
     * Loads minima from the current file, or from the older layout when the current file is
     * missing. It refreshes the timestamp and raises minimaSerial by 2 on success, and always
     * rebuilds the lookup cache at the end.
     */
    static void dataReadMinima() {
        int size;
        byte[] b;
        InputStream in;

        // Reset first, so that if nothing loads, the cache rebuilt at the end comes out empty.
        minimaLength = 0;

        try {
            try {
                // The current format is raw bytes with no header.
                b = Util.getData(MainActivity.mainActivity.openFileInput("adl_min0.bin"));
                size = b.length;
                in = new ByteArrayInputStream(b);
                logIntValue("adl_min0.bin size", size);
                // An empty current file counts as no data, and the older file is not tried.
                if (size > 0) {
                    minima = b;
                    minimaLength = b.length;

                    // The timestamp is decoded from the first four bytes of the data just loaded.
                    minimaUpdateTimestamp();

                    MainActivity.minimaSerial += 2;
                }
            } catch (FileNotFoundException exc) {
                try {
                    // Fall back to the old file format
                    b = Util.getData(MainActivity.mainActivity.openFileInput("adl_min_.bin"));
                    in = new ByteArrayInputStream(b);
                    size = b.length;
                    logIntValue("adl_min_.bin size", size);
                    // The older layout is a 160-byte buffer plus a 4-byte little-endian length, at
                    // least 164 bytes.
                    if (size >= 160 + 4) {
                        minima = new byte[160];
                        in.read(minima);
                        // As with GFS, the stored length can be shorter than the 160-byte buffer.
                        minimaLength = Util.readIntLittleEndian(in);

                        minimaUpdateTimestamp();

                        MainActivity.minimaSerial += 2;
                    }
                } catch (FileNotFoundException exc1) {
                }
            }
        } catch (Exception exc) {
            Log.i("", "", exc);
        }

        // Runs even after an exception, using whatever minima and minimaLength hold at that point.
        dataMinimaGenerateCache();
    }

    /**
     * Stores length bytes of src from offset as the new minima, rebuilds the cache, raises the
     * serial once, saves to disk and updates the timestamp.
     */
    static void dataMinimaCopy(byte[] src, int offset, int length) {
        minima = new byte[length];
        for (int i = 0; i < length; i++) {
            minima[i] = src[offset + i];
        }
        minimaLength = length;

        // The cache is rebuilt before the serial changes, so code reacting to the serial finds a
        // cache that matches.
        dataMinimaGenerateCache();

        MainActivity.minimaSerial++;

        // dataWriteMinima removes both file names before writing the current one.
        dataWriteMinima();

        minimaUpdateTimestamp();
    }

    /**
     * Decodes the header of the minima data. Byte 0's low 6 bits are the year; byte 1's high
     * nibble is the month. The day is byte 1's low nibble shifted left one place plus bit 7 of
     * byte 2. The hour is bits 6 to 1 of byte 2. The minute is bit 0 of byte 2 as its bit 5 plus
     * the top five bits of byte 3.
     */
    static void minimaUpdateTimestamp() {
        // With 4 or fewer bytes there is no full header; a minute of -1 then marks the timestamp
        // as missing.
        if (minimaLength > 4) {
            // The top two bits of byte 0 are left out here because they carry the format version
            // tested in dataMinimaGenerateCache.
            MovingMapView.minimaTimestampYear = Util.byte2Int(minima[0]) & 0b00111111;
            MovingMapView.minimaTimestampMonth = Util.byte2Int(minima[1]) >> 4;
            // Shift binds tighter than &, so byte 1 is shifted first and the mask then keeps its
            // former low 4 bits as bits 4 to 1.
            MovingMapView.minimaTimestampDay = (Util.byte2Int(minima[1]) << 1 & 0b00011111) + (Util.byte2Int(minima[2]) >> 7);
            MovingMapView.minimaTimestampHour = (Util.byte2Int(minima[2]) >> 1) & 0b00111111;
            // Bit 0 of byte 2, shifted left by 5 and masked, gives the minute's bit 5; the top 5
            // bits of byte 3 give bits 4 to 0.
            MovingMapView.minimaTimestampMinute = (Util.byte2Int(minima[2]) << 5 & 0b00100000) + (Util.byte2Int(minima[3]) >> 3);
        } else {
            MovingMapView.minimaTimestampMinute = -1;
        }
    }

    /**
     * Builds minimaCache from the minima bytes. The format version is the top two bits of byte 0,
     * the entries start at byte 4, and versions other than 0 and 1 give an empty cache.
     */
    static void dataMinimaGenerateCache() {
        // Build a lookup table from ICAO code to encoded minima value
        minimaCache.clear();

        if (minimaLength > 0 && minima != null) {
            // Never reads past the end of the array, even if minimaLength claims more bytes than
            // it holds.
            int length = Math.min(minimaLength, minima.length);
            if (((minima[0] >> 6) & 3) == 0) {
                // Format version 0: two bytes per entry
                for (int j = 4; j + 1 < length; j += 2) {
                    // Version 0 entries take two bytes: a 12-bit index into
                    // MinimaBriefingV0.metarICAO made from the first byte and the high nibble of
                    // the second, then 3 bits of minIndex and a wind bit. Example: 0x01, 0x2B
                    // gives index 18, minIndex 5 and wind 1, stored as 11.
                    int metarICAOIndex = (Util.byte2Int(minima[j + 0]) << 4) + (Util.byte2Int(minima[j + 1]) >> 4);
                    int minIndex = (Util.byte2Int(minima[j + 1]) >> 1) & 7;
                    int minWind = Util.byte2Int(minima[j + 1]) & 1;
                    // An out-of-range index skips only that entry; parsing goes on with the next
                    // pair.
                    if (metarICAOIndex < MinimaBriefingV0.metarICAO.length) {
                        minimaCache.put(MinimaBriefingV0.metarICAO[metarICAOIndex], (minIndex << 1) + minWind);
                    }
                }
            } else if (((minima[0] >> 6) & 3) == 1) {
                // Format version 1: absolute indices in two bytes, relative indices in one byte
                int lastIndex = -1;
                // Version 1 mixes two-byte absolute entries with one-byte entries relative to the
                // last index. T = (N * 10) >> 8 with N = MinimaBriefingV1.metarICAO.length, and a
                // first byte below T, or the very first entry, starts an absolute entry. Unlike
                // version 0, an index out of range or a cut-off pair ends all parsing.
                for (int j = 4; j < length; j++) {
                    int firstByte = Util.byte2Int(minima[j]);
                    // Until an absolute entry has set lastIndex, every entry is read as absolute.
                    if (lastIndex < 0 || firstByte < ((MinimaBriefingV1.metarICAO.length * 10) >> 8)) {
                        // Use two bytes for this index
                        if (j + 1 >= length) {
                            break;
                        }
                        // Absolute value v = index * 10 + r, where r / 2 is minIndex and r % 2 the
                        // wind bit. With N = 3000, T = 117, and bytes 0x00, 0x2F give v = 47:
                        // index 4, minIndex 3, wind 1, stored as 7.
                        int twoBytes = (firstByte << 8) + Util.byte2Int(minima[j + 1]);
                        lastIndex = twoBytes / 10;
                        if (lastIndex >= MinimaBriefingV1.metarICAO.length) {
                            break;
                        }
                        int minIndex = (twoBytes % 10) / 2;
                        int minWind = (twoBytes % 10) % 2;
                        minimaCache.put(MinimaBriefingV1.metarICAO[lastIndex], (minIndex << 1) + minWind);
                        // Consume another byte
                        j++;
                    } else {
                        // Just increment the lastIndex without consuming another byte
                        lastIndex = lastIndex + (firstByte - ((MinimaBriefingV1.metarICAO.length * 10) >> 8)) / 10 + 1;
                        // A relative byte b gives d = b - T: the index moves forward by d / 10 + 1
                        // and d % 10 holds minIndex and wind. Continuing the example, b = 140
                        // gives d = 23: index 4 + 2 + 1 = 7, minIndex 1, wind 1.
                        if (lastIndex >= MinimaBriefingV1.metarICAO.length) {
                            break;
                        }
                        int minIndex = ((firstByte - ((MinimaBriefingV1.metarICAO.length * 10) >> 8)) % 10) / 2;
                        int minWind = ((firstByte - ((MinimaBriefingV1.metarICAO.length * 10) >> 8)) % 10) % 2;
                        minimaCache.put(MinimaBriefingV1.metarICAO[lastIndex], (minIndex << 1) + minWind);
                    }
                }
            }
        }
    }


    /**
     * Flight plan state: up to 50 waypoints, each with a 6-byte name and a latitude and longitude.
     * fplActiveWpt is -1 when no waypoint is active.
     */
    final static int fplMaxLength = 50;
    static int fplAviationIn = 0;
    /**
     * Stored as one byte on disk, so -1 is written as 255 and mapped back to -1 by dataFPLRead.
     */
    static int fplActiveWpt = -1;
    static byte[] fplActiveName = new byte[6];
    static double fplActiveStartLat = -1;
    static double fplActiveStartLon = -1;
    static int fplLength = 0;
    /**
     * Only the first fplLength entries count; all fplMaxLength entries are still written to disk.
     */
    static byte[][] fplNames = new byte[fplMaxLength][6];
    static double[] fplLat = new double[fplMaxLength];
    static double[] fplLon = new double[fplMaxLength];

    /**
     * Writes the flight plan as 1 byte aviation input, 1 byte active waypoint, 6 name bytes, two
     * little-endian doubles, 1 byte length, 50 × 6 name bytes, 50 latitudes and 50 longitudes as
     * doubles: 1125 bytes in all.
     */
    static void dataFPLWrite() {
        Log.i("", "dataWriteFPL...\r\n");
        OutputStream out = null;
        try {
            // When the main activity does not exist, the import activity's context provides the
            // private file instead.
            if (MainActivity.mainActivity != null) {
                out = MainActivity.mainActivity.openFileOutput("adl_fpl_.bin", 0); //MODE_PRIVATE
            } else {
                out = ImportFPLActivity.importFPLActivity.openFileOutput("adl_fpl_.bin", 0); //MODE_PRIVATE
            }
            // OutputStream.write(int) keeps only the low 8 bits, so each of these single-byte
            // fields must fit in 0 to 255, with -1 stored as 255.
            out.write(fplAviationIn);
            out.write(fplActiveWpt);
            out.write(fplActiveName);
            Util.writeDoubleLittleEndian(out, fplActiveStartLat);
            Util.writeDoubleLittleEndian(out, fplActiveStartLon);
            out.write(fplLength);
            // Fixed-size arrays are written in full, so the file size does not depend on
            // fplLength.
            for (int i = 0; i < fplMaxLength; i++) {
                out.write(fplNames[i]);
            }
            for (int i = 0; i < fplMaxLength; i++) {
                Util.writeDoubleLittleEndian(out, fplLat[i]);
            }
            for (int i = 0; i < fplMaxLength; i++) {
                Util.writeDoubleLittleEndian(out, fplLon[i]);
            }
            out.close();
        } catch (Exception exc) {
            Log.i("", "", exc);
        } finally {
            try { if (out != null) out.close(); } catch (Exception exc) { Log.i("", "", exc); }
        }
        Log.i("", "dataWriteFPL done\r\n");
    }

    /**
     * Reads the fields back in the order dataFPLWrite writes them, then raises fplSerial.
     */
    static void dataFPLRead() {
        int size;
        InputStream in;

        try {
            byte[] b = Util.getData(MainActivity.mainActivity.openFileInput("adl_fpl_.bin"));
            in = new ByteArrayInputStream(b);
            size = b.length;
            logIntValue("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! adl_fpl_.bin size", size);
            // Smaller files are ignored, so the previous in-memory plan stays.
            if (size >= 685) {
                fplAviationIn = Util.byte2Int(in.read());
                fplActiveWpt = Util.byte2Int(in.read());
                // The byte 255 restores the -1 marker for no active waypoint.
                if (fplActiveWpt == 255) fplActiveWpt = -1;
                in.read(fplActiveName);
                fplActiveStartLat = Util.readDoubleLittleEndian(in);
                fplActiveStartLon = Util.readDoubleLittleEndian(in);
                // The length is taken as stored; dataFPLCheck is where it gets limited.
                fplLength = Util.byte2Int(in.read());
                for (int i = 0; i < fplMaxLength; i++) {
                    in.read(fplNames[i]);
                }
                for (int i = 0; i < fplMaxLength; i++) {
                    fplLat[i] = Util.readDoubleLittleEndian(in);
                }
                for (int i = 0; i < fplMaxLength; i++) {
                    fplLon[i] = Util.readDoubleLittleEndian(in);
                }

                MainActivity.fplSerial++;
            }
        } catch (Exception exc) {
            Log.i("", "", exc);
        }
    }

    /**
     * Brings the flight plan back within limits. The waypoint limit is 30 when the WLAN state is
     * known and the device's communication version is 0 to 40, and 50 otherwise. It clears the
     * aviation input for some device types, resets an out-of-range active start point, and cuts
     * the plan at the first waypoint whose latitude or longitude is out of range.
     */
    static void dataFPLCheck() {
        // Maximum FPL length
        int maxFPLLengthForDevice = fplMaxLength;
        // Both conditions must hold for the limit to drop to 30.
        if (MainActivity.wlanState != MainActivity.WLAN_UNKNOWN_WLAN) {
            if (MainActivity.adlSoftwareComVersion >= 0 && MainActivity.adlSoftwareComVersion <= 40) {
                maxFPLLengthForDevice = 30;
            }
        }

        // These device types have no aviation input
        if (MainActivity.adlType == 2 || MainActivity.adlType == 8 ||
                MainActivity.adlType == 9 || MainActivity.adlType == 11 ||
                MainActivity.adlType == 10
        ) {
            // For these type values the aviation input is always forced off.
            fplAviationIn = 0;
        }

        // Check coordinate range
        if (fplActiveStartLat < -90.01 || fplActiveStartLat > 90.01) {
            // A start latitude outside ±90.01 also deactivates the active waypoint; the small
            // margin lets values slightly over 90 pass.
            fplActiveWpt = -1;
            fplActiveStartLat = 0;
            Log.i("", "Found invalid fplActiveStartLat: ");
            Log.i("", "\r\n");
        }
        // The same rule applies to longitude, with a limit of ±180.01.
        if (fplActiveStartLon < -180.01 || fplActiveStartLon > 180.01) {
            fplActiveWpt = -1;
            fplActiveStartLon = 0;
            Log.i("", "Found invalid fplActiveStartLon: ");
            Log.i("", "\r\n");
        }
        // Clamps fplLength to the range 0 to the device limit before the per-waypoint check.
        fplLength = Math.max(0, fplLength);
        fplLength = Math.min(maxFPLLengthForDevice, fplLength);
        for (int i = 0; i < fplLength; i++) {
            if (fplLat[i] < -90.01 || fplLat[i] > 90.01) {
                Log.i("", "Found invalid fplLat[i]: ");
                Log.i("", " i: ");
                Log.i("", "\r\n");
                // Truncation keeps waypoints 0 to i - 1. Example: with fplLength 12 and waypoint 5
                // at latitude 95, fplLength becomes 5.
                fplLength = i;
                break;
            }
            if (fplLon[i] < -180.01 || fplLon[i] > 180.01) {
                Log.i("", "Found invalid fplLon[i]: ");
                Log.i("", " i: ");
                Log.i("", "\r\n");
                fplLength = i;
                break;
            }
        }
    }

    /**
     * 16-bit hash over the flight plan, folding each value in as h = (h * 15 ^ value) & 0xFFFF.
     * The active start point counts only while a waypoint is active.
     */
    static int dataFPLCalculateHash() {
        int h = 0;
        h = (h ^ fplAviationIn) & 0xFFFF;
        // fplActiveWpt is -1 when nothing is active, and that -1 is folded in too.
        h = (h * 15 ^ fplActiveWpt) & 0xFFFF;
        if (fplActiveWpt >= 0) {
            // Coordinates are folded in as hundredths cut toward zero: 48.137 gives 4813. Changes
            // smaller than 0.01 degree therefore do not change the hash.
            h = (h * 15 ^ (int) (fplActiveStartLat * 100)) & 0xFFFF;
            h = (h * 15 ^ (int) (fplActiveStartLon * 100)) & 0xFFFF;
        }
        h = (h * 15 ^ fplLength) & 0xFFFF;

        for (int i = 0; i < fplLength; i++) {
            for (int j = Util.byte2StrNullTerminated(fplNames[i]).length() - 1; j >= 0; j--) {
                // Name bytes are folded in from last to first, up to the null terminator.
                h = (h * 15 ^ fplNames[i][j]) & 0xFFFF;
            }
            h = (h * 15 ^ (int) (fplLat[i] * 100)) & 0xFFFF;
            h = (h * 15 ^ (int) (fplLon[i] * 100)) & 0xFFFF;
        }

        return h;
    }

    /**
     * Inbox memory made of records one after another. Byte 0 of a record is its total length and a
     * zero length ends the list. Byte 1 holds the type in the high nibble, in/out in bit 3 and
     * read in bit 2; bytes 2 to 6 hold year, month, day, hour and minute. From byte 7 comes a
     * null-terminated address, and the body runs to the record's end. The usable size is 2000
     * bytes for communication version 28 or lower and 1900 otherwise.
     */
    static byte[] inboxData = new byte[2000];

    /**
     * The whole 2000-byte buffer is written each time, whatever is in use.
     */
    static void dataInboxWrite() {
        Log.i("", "dataInboxWrite...\r\n");
        OutputStream out = null;
        try {
            // Delete old file if present
            MainActivity.mainActivity.deleteFile("adl_inbo.bin");

            // Write new file
            out = MainActivity.mainActivity.openFileOutput("adl_inbo.bin", 0); //MODE_PRIVATE
            // Deleting first and then opening in private mode leaves exactly the current buffer on
            // disk.
            out.write(inboxData);
            out.close();
        } catch (Exception exc) {
            Log.i("", "", exc);
        } finally {
            try { if (out != null) out.close(); } catch (Exception exc) { Log.i("", "", exc); }
        }
        Log.i("", "dataInboxWrite done\r\n");
    }

    /**
     * Loads the inbox only from a file of exactly 2000 bytes; any other size leaves the buffer
     * unchanged.
     */
    static void dataInboxRead() {
        int size;
        InputStream in;

        try {
            byte[] b = Util.getData(MainActivity.mainActivity.openFileInput("adl_inbo.bin"));
            in = new ByteArrayInputStream(b);
            size = b.length;
            logIntValue("adl_inbo.bin size", size);
            if (size == 2000) {
                in.read(inboxData);
            }
        } catch (Exception exc) {
            Log.i("", "", exc);
        }
    }

    /**
     * 16-bit hash that starts from the used byte count and then folds in each used byte as h = (h
     * * 15 ^ byte) & 0xFFFF.
     */
    static int dataInboxCalculateHash() {
        int h = 0;
        // The count comes from dataInboxBytesUsed, so bytes after the terminator do not affect the
        // hash.
        int len = dataInboxBytesUsed();
        h = (h ^ len) & 0xFFFF;

        for (int i = 0; i < len; i++) {
            h = (h * 15 ^ Util.byte2Int(inboxData[i])) & 0xFFFF;
        }

        return h;
    }

    /**
     * Walks the records and counts those that end before the usable limit. The zero-length test
     * ends the walk, since adding a length of 0 would never move on. Example: records of length 40
     * and 60 sit at offsets 0 and 40, the byte at 100 is zero, and the count is 2.
     */
    public static int dataInboxCount() {
        int ans = 0;

        // Iterate throught the memory.
        int off = 0;
        while (off < (MainActivity.adlSoftwareComVersion <= 28 ? 2000 : 1900) &&
                Util.byte2Int(inboxData[off]) != 0x00 && Util.byte2Int(inboxData[off]) != 0x00
                ) {
            // A record that would reach the limit is walked over but not counted.
            if (Util.byte2Int(inboxData[off]) + (off + 1) < (MainActivity.adlSoftwareComVersion <= 28 ? 2000 : 1900)) {
                ans++;
            }

            off += Util.byte2Int(inboxData[off]);
        }

        return ans;
    }

    /**
     * Returns the offset of the terminating zero, which is the number of bytes in use before it.
     * When a record would run to the limit, it returns that record's offset plus one. Example:
     * with limit 1900, a record at 1880 of length 30 gives 1881.
     */
    public static int dataInboxBytesUsed() {
        int off = 0;
        // Iterate throught the memory.
        while (off < (MainActivity.adlSoftwareComVersion <= 28 ? 2000 : 1900) && Util.byte2Int(inboxData[off]) != 0x00
                ) {
            // The test compares length + off + 1 with the limit, the same test that dataInboxCount
            // uses to leave a record out.
            if (Util.byte2Int(inboxData[off]) + (off + 1) >= (MainActivity.adlSoftwareComVersion <= 28 ? 2000 : 1900)) {
                // Unpropper termination with zero bytes. The true length needs to include
                // the final zero, so it is incremented by one here.
                ++off;
                break;
            }

            off += Util.byte2Int(inboxData[off]);
        }

        // For a list ended by a zero byte, the zero itself is not counted.
        return off;
    }

    /**
     * Uses the same walk as dataInboxBytesUsed. A record that would reach the usable limit has its
     * length byte set to 0, which cuts it off and makes it the terminator.
     */
    public static void dataInboxAssureProperZeroTermination() {
        int off = 0;
        // Iterate throught the memory.
        while (off < (MainActivity.adlSoftwareComVersion <= 28 ? 2000 : 1900) &&
                Util.byte2Int(inboxData[off]) != 0x00
                ) {
            if (Util.byte2Int(inboxData[off]) + (off + 1) >= (MainActivity.adlSoftwareComVersion <= 28 ? 2000 : 1900)) {
                // Unpropper termination with zero bytes.
                inboxData[off] = 0;
                break;
            }

            // Normal records are simply skipped by their length.
            off += Util.byte2Int(inboxData[off]);
        }
    }

    /**
     * Returns the offset of record number index, counted from 0, by hopping over length bytes. It
     * returns -1 when a zero length or the usable limit is met first, or when the target itself
     * has length 0. Example: with lengths 40 and 60, index 1 gives 40 and index 2 gives -1.
     */
    public static int dataInboxGetOffset(int index) {
        int off = 0;

        // Iterate throught the memory until index is reached.
        for (int i = 0; i < index; i++) {
            // A zero length before the target means the list has fewer than index + 1 records.
            if (Util.byte2Int(inboxData[off]) == 0x00) {
                off = -1;
                break;
            }
            if (off >= (MainActivity.adlSoftwareComVersion <= 28 ? 2000 : 1900)) {
                off = -1;
                break;
            }
            // Hops by the current record's length byte to the next record.
            off += Util.byte2Int(inboxData[off]);
        }

        if (off >= 0) {
            // Verify that the element actually exists.
            if (Util.byte2Int(inboxData[off]) == 0x00) {
                // The target offset must itself start a record with a non-zero length, or the
                // record does not exist.
                off = -1;
            }
        } else {
            off = -1;
        }

        return off;
    }

    public static int dataInboxGetType(int index) {
        int off = dataInboxGetOffset(index);
        // The getters below all return -1 for a missing record and otherwise read a field at a
        // fixed distance from the record start.
        return off >= 0 ? Util.byte2Int(inboxData[off + 1]) >> 4 : -1;
    }

    public static int dataInboxGetInOut(int index) {
        int off = dataInboxGetOffset(index);
        // Bit 3 of the flag byte.
        return off >= 0 ? (Util.byte2Int(inboxData[off + 1]) >> 3) & 1 : -1;
    }

    public static int dataInboxGetRead(int index) {
        int off = dataInboxGetOffset(index);
        // Bit 2 of the flag byte, the same bit that dataInboxMarkAsRead sets.
        return off >= 0 ? (Util.byte2Int(inboxData[off + 1]) >> 2) & 1 : -1;
    }

    public static int dataInboxGetYear(int index) {
        int off = dataInboxGetOffset(index);
        // Each date and time field takes one whole byte at offsets 2 to 6.
        return off >= 0 ? Util.byte2Int(inboxData[off + 2]) : -1;
    }

    public static int dataInboxGetMonth(int index) {
        int off = dataInboxGetOffset(index);
        return off >= 0 ? Util.byte2Int(inboxData[off + 3]) : -1;
    }

    public static int dataInboxGetDay(int index) {
        int off = dataInboxGetOffset(index);
        return off >= 0 ? Util.byte2Int(inboxData[off + 4]) : -1;
    }

    public static int dataInboxGetHour(int index) {
        int off = dataInboxGetOffset(index);
        return off >= 0 ? Util.byte2Int(inboxData[off + 5]) : -1;
    }

    public static int dataInboxGetMinute(int index) {
        int off = dataInboxGetOffset(index);
        return off >= 0 ? Util.byte2Int(inboxData[off + 6]) : -1;
    }

    public static String dataInboxGetAddress(int index) {
        int off = dataInboxGetOffset(index);
        // The address starts at byte 7 and is read up to its null byte, over at most 256 bytes.
        return off >= 0 ? Util.byte2StrNullTerminated(inboxData, off + 7, 256) : "";
    }

    /**
     * The body starts one byte after the address terminator and ends at the record start plus its
     * length. Example: a record at 0 with length 50 and a 5-character address gives start 7 + 5 +
     * 1 = 13 and end 50, so 37 bytes.
     */
    public static String dataInboxGetBody(int index) {
        int off = dataInboxGetOffset(index);
        if (off >= 0) {
            int start = off + 7 + Util.byte2StrNullTerminated(inboxData, off + 7, 256).length() + 1;
            int end = off + Util.byte2Int(inboxData[off]);

            // A length too small to reach past the address gives an empty body rather than a
            // negative array size.
            if (start > end) {
                return "";
            } else {
                byte[] buffer = new byte[end - start];
                System.arraycopy(inboxData, start, buffer, 0, end - start);
                // The body bytes are decoded with the Windows-1252 character set.
                return new String(buffer, Charset.forName("cp1252"));
            }
        } else {
            return "";
        }
    }

    public static void dataInboxMarkAsRead(int index) {
        int off = dataInboxGetOffset(index);
        if (off >= 0) {
            // Sets bit 0x04 in memory only; the change reaches disk at the next dataInboxWrite.
            inboxData[off + 1] = (byte) (Util.byte2Int(inboxData[off + 1]) | 0x04);
        }
    }

    /**
     * Removes record number index by shifting all following bytes down over it and zero-filling
     * the tail.
     */
    public static void dataInboxDelete(int index) {
        // The offset is looked up before the termination fix, so it refers to the buffer as it
        // stood when the call began.
        int off = dataInboxGetOffset(index);
        // A record that runs to the limit is cut off first, so the shift below does not copy it.
        dataInboxAssureProperZeroTermination();

        if (off >= 0) {
            // Shift the following elements over the deleted one
            int length = Util.byte2Int(inboxData[off]);

            // Each byte takes the value from length positions further on. A source at or past the
            // usable limit gives 0, which zeroes everything through byte 1999 when the limit is
            // 1900. Example: deleting the record at 40 of length 60 moves the byte at 100 to 40.
            for (int i = off; i < 2000; i++) {
                if (i + length < (MainActivity.adlSoftwareComVersion <= 28 ? 2000 : 1900)) {
                    inboxData[i] = inboxData[i + length];
                } else {
                    inboxData[i] = 0;
                }
            }
        }
    }

    /**
     * Thirty contacts, each with an 18-byte name and an 18-byte number; contactsLength counts the
     * used entries.
     */
    static byte[][] contactsNames = new byte[30][18];
    static byte[][] contactsNumbers = new byte[30][18];
    static int contactsLength = 0;

    /**
     * The file holds 30 × 18 name bytes, 30 × 18 number bytes and 1 count byte, 1081 bytes in all.
     */
    static void dataContactsWrite() {
        Log.i("", "dataWriteContacts...\r\n");
        OutputStream out = null;
        try {
            out = MainActivity.mainActivity.openFileOutput("adl_cont.bin", 0); //MODE_PRIVATE
            for (int i = 0; i < 30; i++) {
                out.write(contactsNames[i]);
            }
            for (int i = 0; i < 30; i++) {
                out.write(contactsNumbers[i]);
            }
            // A single byte, so the count must stay between 0 and 255.
            out.write(contactsLength);
            out.close();
        } catch (Exception exc) {
            Log.i("", "", exc);
        } finally {
            try { if (out != null) out.close(); } catch (Exception exc) { Log.i("", "", exc); }
        }
        Log.i("", "dataWriteContacts done\r\n");
    }

    /**
     * Reads the contacts back in write order when the file has at least 1081 bytes.
     */
    static void dataContactsRead() {
        int size;
        InputStream in;

        try {
            byte[] b = Util.getData(MainActivity.mainActivity.openFileInput("adl_cont.bin"));
            in = new ByteArrayInputStream(b);
            size = b.length;
            logIntValue("adl_cont.bin size", size);
            // 30 × 18 + 30 × 18 + 1 = 1081, the full size that dataContactsWrite produces.
            if (size >= 30 * 18 + 30 * 18 + 1) {
                for (int i = 0; i < 30; i++) {
                    in.read(contactsNames[i]);
                }
                for (int i = 0; i < 30; i++) {
                    in.read(contactsNumbers[i]);
                }
                // No data serial is raised for contacts.
                contactsLength = Util.byte2Int(in.read());
            }
        } catch (Exception exc) {
            Log.i("", "", exc);
        }
    }

    /**
     * Satellite request settings: up to 16 station codes of 5 bytes each, with per-station METAR
     * and TAF values, plus single-byte switches and GFS level bounds.
     */
    static byte[][] satICAOCodes = new byte[16][5];
    /**
     * Written as one byte per station, so values above 255 would lose their high bits.
     */
    static int[] satMetar = new int[16];
    static int[] satTaf = new int[16];
    static int satLength = 0;
    static int satEuropeSpecify = 0;
    static int satRadar = 0;
    static int satIR = 0;
    static int satStrike = 0;
    static int satGFS = 0;
    static int satGFSStartLevel = 0;
    static int satGFSStopLevel = 0;
    static int satMinima = 0;

    /**
     * The file holds 16 × 5 code bytes, 16 METAR bytes, 16 TAF bytes and nine single-byte fields:
     * 80 + 16 + 16 + 9 = 121 bytes, in the order read by the 121-byte branch of dataSatRead.
     */
    static void dataSatWrite() {
        Log.i("", "dataWriteSat...\r\n");
        OutputStream out = null;
        try {
            out = MainActivity.mainActivity.openFileOutput("adl_sat_.bin", 0); //MODE_PRIVATE
            for (int i = 0; i < 16; i++) {
                out.write(satICAOCodes[i]);
            }
            for (int i = 0; i < 16; i++) {
                out.write(satMetar[i]);
            }
            for (int i = 0; i < 16; i++) {
                out.write(satTaf[i]);
            }
            // The order of these single bytes must match the 121-byte branch of dataSatRead.
            out.write(satLength);
            out.write(satEuropeSpecify);
            out.write(satRadar);
            out.write(satIR);
            out.write(satStrike);
            out.write(satGFS);
            out.write(satGFSStartLevel);
            out.write(satGFSStopLevel);
            out.write(satMinima);
            out.close();
        } catch (Exception exc) {
            Log.i("", "", exc);
        } finally {
            try { if (out != null) out.close(); } catch (Exception exc) { Log.i("", "", exc); }
        }
        Log.i("", "dataWriteSat done\r\n");
    }

    /**
     * Tells the layout apart by file size alone. Every layout starts with 112 bytes of codes,
     * METAR and TAF values, so 115 bytes leaves three single-byte fields. Each larger size adds
     * fields: 118 adds GFS and its two levels, 119 adds minima, 120 puts the Europe byte after the
     * length, and 121 puts IR after radar.
     */
    static void dataSatRead() {
        int size;
        InputStream in;

        try {
            byte[] b = Util.getData(MainActivity.mainActivity.openFileInput("adl_sat_.bin"));
            in = new ByteArrayInputStream(b);
            size = b.length;
            logIntValue("adl_sat_.bin size", size);
            // The file size identifies the format version
            if (size == 115) {
                // 115 bytes: 112 + 3, so only length, radar and strike follow the per-station
                // arrays.
                for (int i = 0; i < 16; i++) {
                    in.read(satICAOCodes[i]);
                }
                for (int i = 0; i < 16; i++) {
                    satMetar[i] = Util.byte2Int(in.read());
                }
                for (int i = 0; i < 16; i++) {
                    satTaf[i] = Util.byte2Int(in.read());
                }
                satLength = Util.byte2Int(in.read());
                satRadar = Util.byte2Int(in.read());
                satStrike = Util.byte2Int(in.read());

                MainActivity.satSerial++;
            } else if (size == 118) {
                // 118 bytes: three more bytes for GFS and its start and stop levels.
                for (int i = 0; i < 16; i++) {
                    in.read(satICAOCodes[i]);
                }
                for (int i = 0; i < 16; i++) {
                    satMetar[i] = Util.byte2Int(in.read());
                }
                for (int i = 0; i < 16; i++) {
                    satTaf[i] = Util.byte2Int(in.read());
                }
                satLength = Util.byte2Int(in.read());
                satRadar = Util.byte2Int(in.read());
                satStrike = Util.byte2Int(in.read());
                satGFS = Util.byte2Int(in.read());
                satGFSStartLevel = Util.byte2Int(in.read());
                satGFSStopLevel = Util.byte2Int(in.read());

                MainActivity.satSerial++;
            } else if (size == 119) {
                // 119 bytes: one more byte for minima.
                for (int i = 0; i < 16; i++) {
                    in.read(satICAOCodes[i]);
                }
                for (int i = 0; i < 16; i++) {
                    satMetar[i] = Util.byte2Int(in.read());
                }
                for (int i = 0; i < 16; i++) {
                    satTaf[i] = Util.byte2Int(in.read());
                }
                satLength = Util.byte2Int(in.read());
                satRadar = Util.byte2Int(in.read());
                satStrike = Util.byte2Int(in.read());
                satGFS = Util.byte2Int(in.read());
                satGFSStartLevel = Util.byte2Int(in.read());
                satGFSStopLevel = Util.byte2Int(in.read());
                satMinima = Util.byte2Int(in.read());

                MainActivity.satSerial++;
            } else if (size == 120) {
                // 120 bytes: satEuropeSpecify comes right after the length, shifting the later
                // fields by one.
                for (int i = 0; i < 16; i++) {
                    in.read(satICAOCodes[i]);
                }
                for (int i = 0; i < 16; i++) {
                    satMetar[i] = Util.byte2Int(in.read());
                }
                for (int i = 0; i < 16; i++) {
                    satTaf[i] = Util.byte2Int(in.read());
                }
                satLength = Util.byte2Int(in.read());
                satEuropeSpecify = Util.byte2Int(in.read());
                satRadar = Util.byte2Int(in.read());
                satStrike = Util.byte2Int(in.read());
                satGFS = Util.byte2Int(in.read());
                satGFSStartLevel = Util.byte2Int(in.read());
                satGFSStopLevel = Util.byte2Int(in.read());
                satMinima = Util.byte2Int(in.read());

                MainActivity.satSerial++;
            } else if (size == 121) {
                // 121 bytes: the layout that dataSatWrite writes now, with IR after radar.
                for (int i = 0; i < 16; i++) {
                    in.read(satICAOCodes[i]);
                }
                for (int i = 0; i < 16; i++) {
                    satMetar[i] = Util.byte2Int(in.read());
                }
                for (int i = 0; i < 16; i++) {
                    satTaf[i] = Util.byte2Int(in.read());
                }
                satLength = Util.byte2Int(in.read());
                satEuropeSpecify = Util.byte2Int(in.read());
                satRadar = Util.byte2Int(in.read());
                satIR = Util.byte2Int(in.read());
                satStrike = Util.byte2Int(in.read());
                satGFS = Util.byte2Int(in.read());
                satGFSStartLevel = Util.byte2Int(in.read());
                satGFSStopLevel = Util.byte2Int(in.read());
                satMinima = Util.byte2Int(in.read());

                MainActivity.satSerial++;
            }
        } catch (Exception exc) {
            Log.i("", "", exc);
        }

        // Runs even when no file was loaded. With radar off, IR, strike and minima are all
        // switched off. With radar on, radar becomes 2 and the other three become 1, so stored
        // values for these four are overridden; GFS settings are left as they are.
        if (satRadar == 0) {
            satIR = 0;
            satStrike = 0;
            satMinima = 0;
        } else {
            satRadar = 2;
            satIR = 1;
            satStrike = 1;
            satMinima = 1;
        }
    }

    /**
     * Fixed-size buffers for the account and connection settings, each holding a null-terminated
     * string; the static block at the end of the class fills in the defaults.
     */
    static byte[] user = new byte[64];
    static byte[] pass = new byte[32];
    static byte[] wlanSSID = new byte[32];
    static byte[] wlanHost = new byte[32];
    /**
     * The port used when no file has been loaded or a stored port is 0 or below.
     */
    static int wlanPort = 5000;
    static int region = 0;

    /**
     * The file holds 64 + 32 + 32 + 32 bytes of buffers plus two 4-byte little-endian integers:
     * 168 bytes.
     */
    static void dataCredentialsWrite() {
        OutputStream out = null;
        try {
            // No log lines are written for this file, unlike the other writers.
            out = MainActivity.mainActivity.openFileOutput("adl_auth.bin", 0); //MODE_PRIVATE
            out.write(user);
            out.write(pass);
            out.write(wlanSSID);
            out.write(wlanHost);
            Util.writeIntLittleEndian(out, wlanPort);
            Util.writeIntLittleEndian(out, region);
            out.close();
        } catch (Exception exc) {
            Log.i("", "", exc);
        } finally {
            try { if (out != null) out.close(); } catch (Exception exc) { Log.i("", "", exc); }
        }
    }

    /**
     * Accepts two exact sizes. 177 bytes has 9 extra bytes between the password and the SSID,
     * which are skipped; 168 bytes is the layout dataCredentialsWrite writes.
     */
    static void dataCredentialsRead() {
        int size;
        InputStream in;

        try {
            byte[] b = Util.getData(MainActivity.mainActivity.openFileInput("adl_auth.bin"));
            in = new ByteArrayInputStream(b);
            size = b.length;
            logIntValue("adl_auth.bin size", size);
            // 64 + 32 + 9 + 32 + 32 + 8 = 177.
            if (size == 64 + 32 + 9 + 32 + 32 + 8) {
                in.read(user);
                in.read(pass);
                // These 9 bytes are skipped without being read into any field.
                in.skip(9);
                in.read(wlanSSID);
                in.read(wlanHost);
                wlanPort = Util.readIntLittleEndian(in);
                // A zero or negative stored port falls back to 5000.
                if (wlanPort <= 0) {
                    wlanPort = 5000;
                }
                region = Util.readIntLittleEndian(in);

                MainActivity.credentialsSerial++;
            } else if (size == 64 + 32 + 32 + 32 + 8) {
                in.read(user);
                in.read(pass);
                in.read(wlanSSID);
                in.read(wlanHost);
                wlanPort = Util.readIntLittleEndian(in);
                if (wlanPort <= 0) {
                    wlanPort = 5000;
                }
                region = Util.readIntLittleEndian(in);

                MainActivity.credentialsSerial++;
            }
        } catch (Exception exc) {
            Log.i("", "", exc);
        }
    }

    /**
     * Stores the first 8 bytes of callsign2; the ninth byte is its terminator and is not saved.
     */
    static void dataCallsignWrite() {
        OutputStream out = null;
        try {
            out = MainActivity.mainActivity.openFileOutput("callsign.bin", 0); //MODE_PRIVATE
            // The offset and count keep exactly 8 bytes, the size dataCallsignRead expects.
            out.write(Data.callsign2, 0, 8);
            out.close();
        } catch (Exception exc) {
            Log.i("", "", exc);
        } finally {
            try { if (out != null) out.close(); } catch (Exception exc) { Log.i("", "", exc); }
        }
    }

    /**
     * Loads an 8-byte callsign into callsign2 when the file has exactly that size.
     */
    static void dataCallsignRead() {
        int size;
        InputStream in;

        try {
            byte[] b = Util.getData(MainActivity.mainActivity.openFileInput("callsign.bin"));
            in = new ByteArrayInputStream(b);
            size = b.length;
            logIntValue("callsign.bin size", size);
            // Any other size leaves the current callsign unchanged.
            if (size == 8) {
                in.read(Data.callsign2);
                // Only 8 bytes were available to read, so byte 8 is set to 0 to keep the string
                // terminated.
                Data.callsign2[8] = 0;
            }
        } catch (Exception exc) {
            Log.i("", "", exc);
        }
    }

    /**
     * GDL90 configuration values of the ADL hardware.
     */
    static int GDL90_NORMAL = 0;
    /**
     * GDL90_NORMAL, GDL90_INACTIVE and GDL90_CUSTOM_OR_IFD are three separate mode values, 0 to 2.
     */
    static int GDL90_INACTIVE = 1;
    static int GDL90_CUSTOM_OR_IFD = 2;

    /**
     * Both offset sets use indices 2 to 6. In the POST44 set, index 2 carries heartbeat and GPS
     * together, AHRS and TRAFFIC move down by one, and TRAFFIC360 takes index 5.
     */
    static int GDL90_OFFSET_PRE44_HB = 2;
    static int GDL90_OFFSET_PRE44_GPS = 3;
    static int GDL90_OFFSET_PRE44_AHRS = 4;
    static int GDL90_OFFSET_PRE44_TRAFFIC = 5;
    static int GDL90_OFFSET_PRE44_WX = 6;

    static int GDL90_OFFSET_POST44_HB_GPS = 2;
    static int GDL90_OFFSET_POST44_AHRS = 3;
    static int GDL90_OFFSET_POST44_TRAFFIC = 4;
    static int GDL90_OFFSET_POST44_TRAFFIC360 = 5;
    static int GDL90_OFFSET_POST44_WX = 6;

    /**
     * In-memory hardware settings with their defaults; no method in this class saves or loads
     * them.
     */
    static int hardwareRS232GDL90 = 0;
    static int hardwareRS232GDL90Style = 0;
    static int hardwareRS232BaudRateIndex = 0;

    static int hardwareWiFiGDL90 = 0;
    static int hardwareWiFiGDL90Style = 0;
    static int hardwareWiFiMode = 0;
    /**
     * Defaults to 24 mask bits.
     */
    static int hardwareWiFiMaskBits = 24;
    static int hardwareWiFiChannel = 0;
    /**
     * The SSID buffer holds 24 bytes and the key buffer 32, each a null-terminated string.
     */
    static byte[] hardwareWiFiSSID = new byte[24];
    static byte[] hardwareWiFiKey = new byte[32];

    /**
     * The callsign mode starts as manual until other code changes it.
     */
    static int callsignMode = CALLSIGN_MODE_MANUAL;
    /**
     * Nine bytes: eight callsign characters plus a terminator in the last position.
     */
    static byte[] callsign2 = new byte[9];

    // Default values for credentials and hardware settings
    static {
        // A 0 first byte makes the user name and the password empty strings.
        user[0] = 0;
        pass[0] = 0;
        String tmp = "ADLConnect";
        // Copies tmp.length() bytes, which matches the string only while every character encodes
        // to one byte.
        System.arraycopy(Util.str2Bytes(tmp), 0, wlanSSID, 0, tmp.length());
        // Each default string is followed by a 0 byte so that null-terminated readers stop there.
        wlanSSID[tmp.length()] = 0;
        tmp = "192.168.1.254";
        System.arraycopy(Util.str2Bytes(tmp), 0, wlanHost, 0, tmp.length());
        wlanHost[tmp.length()] = 0;
        tmp = "ADL Connect";
        System.arraycopy(Util.str2Bytes(tmp), 0, hardwareWiFiSSID, 0, tmp.length());
        hardwareWiFiSSID[tmp.length()] = 0;
        hardwareWiFiKey[0] = 0;
    }

}
