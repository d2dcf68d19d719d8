/*
 * Robolectric unit tests for the byte-level protocol helpers, the section status rule, CSV loading
 * and file helpers. frame builds a message the way the code under test reads it: the six bytes of
 * *START, then length, type and TAN as little-endian ints, then the payload. The length counts the
 * 18 header bytes plus the payload. ints packs payload words in the same 4-byte form. section
 * builds a section from point statuses and returns the status that SetSectionStatus gives it.
 */
package com.ixnotor.oncarecm.pubic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixnotor.oncarecm.adapter.CAdapterHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ProtocolAndRulesTest {

    private static ArrayList<Byte> frame(int type, int tan, byte[] payload) {
        ArrayList<Byte> bytes = new ArrayList<>();
        for (byte b : "*START".getBytes()) bytes.add(b);
        // The length is 18 header bytes plus the payload, so a 12-byte payload gives 30.
        for (int v : new int[] {18 + payload.length, type, tan})
            for (byte b : Functions.IntToByte(v)) bytes.add(b);
        for (byte b : payload) bytes.add(b);
        return bytes;
    }

    private static byte[] ints(int... values) {
        byte[] out = new byte[4 * values.length];
        for (int i = 0; i < values.length; i++)
            System.arraycopy(Functions.IntToByte(values[i]), 0, out, 4 * i, 4);
        return out;
    }

    @Test
    public void integersAreLittleEndianBothWays() {
        // 8193 is 0x2001, so its low byte 0x01 comes first.
        assertArrayEquals(new byte[] {0x01, 0x20, 0, 0}, Functions.IntToByte(8193));
        assertEquals(-303, Functions.ByteToInt(Functions.IntToByte(-303), 0));
        // Fewer than 4 bytes from the offset give -1 rather than an exception.
        assertEquals(-1, Functions.ByteToInt(new byte[3], 0));
    }

    @Test
    public void frameFieldsAndPayloadAreRead() {
        ArrayList<Byte> f = frame(3, 77, ints(8211, 0, 2));
        assertEquals(30, ProtocolFunctions.GetMessageLen(f));
        assertEquals(3, ProtocolFunctions.GetMessageFlag(f));
        assertEquals(77, ProtocolFunctions.GetMessageTAN(f));
        // The command length is the message length minus the 18 header bytes: 30 - 18 = 12.
        assertEquals(12, ProtocolFunctions.GetCommandLen(f));
        byte[] payload = ProtocolFunctions.GetCommandMessage(f);
        assertEquals(8211, ProtocolFunctions.GetCommandCode(payload));
        assertEquals(0, ProtocolFunctions.GetCommandErrorCode(payload));
        // Data starts after the code word and the error word, here the single word 2; a payload of
        // only those two words has no data.
        assertArrayEquals(ints(2), ProtocolFunctions.GetDataFromCommand(payload, payload.length));
        assertEquals(0, ProtocolFunctions.GetDataFromCommand(ints(8195, 0), 8).length);
    }

    @Test
    public void shortOrBrokenInputGivesMinusOneOrNull() {
        assertEquals(-1, ProtocolFunctions.GetCommandCode(null));
        assertEquals(-1, ProtocolFunctions.GetCommandErrorCode(new byte[6]));
        // A non-zero error word, -3001 here, makes the sample length -1.
        assertEquals(-1, ProtocolFunctions.GetScanSampleLenghtIEPE1(ints(8198, -3001)));
        ArrayList<Byte> broken = frame(3, 1, new byte[0]);
        byte[] len = Functions.IntToByte(5);
        // Overwrites the length field at bytes 6 to 9 with 5, which is shorter than the 18-byte
        // header.
        for (int i = 0; i < 4; i++) broken.set(6 + i, len[i]);
        assertNull("length below the header", ProtocolFunctions.GetCommandMessage(broken));
        // Nine bytes end inside the length field, so the length cannot be read.
        assertEquals(-1, ProtocolFunctions.GetMessageLen(new ArrayList<>(broken.subList(0, 9))));
        byte[] block = new byte[36 + 4];
        System.arraycopy(ints(8198, 0, 4, 0, 2, 0, 0, 0, 0), 0, block, 0, 36);
        // Nine header words fill 36 bytes and two 16-bit samples follow; asking for three samples
        // is refused.
        assertNull("2 samples announced, 2 there, 3 asked", ProtocolFunctions.GetScanSampleData(block, 3));
        // A negative announced size gives 0.
        assertEquals(0, ProtocolFunctions.GetRouteListDataSize(ints(12290, 0, -5)));
        byte[] answer = new byte[16];
        System.arraycopy(ints(12290, 0, 100), 0, answer, 0, 12);
        // The answer announces 100, but only 4 bytes follow the 12-byte head, so 4 is returned.
        assertEquals("size limited to the bytes there", 4, ProtocolFunctions.GetRouteListDataSize(answer));
    }

    @Test
    public void scanBlockSamplesAndScaling() {
        byte[] block = new byte[36 + 4];
        // Word 3 holds the block number 5 and word 4 the sample count 2; the samples start at byte
        // 36.
        System.arraycopy(ints(8198, 0, 4, 5, 2, 0, 0, 0, 0), 0, block, 0, 36);
        // Two little-endian 16-bit samples: ff 7f is 0x7fff = 32767, and 00 80 is 0x8000 = -32768.
        block[36] = (byte) 0xff; block[37] = 0x7f; block[38] = 0x00; block[39] = (byte) 0x80;
        assertEquals(5, ProtocolFunctions.GetScanSampleBlockNo(block));
        assertEquals(2, ProtocolFunctions.GetScanSampleLenghtIEPE1(block));
        assertArrayEquals(new short[] {32767, -32768}, ProtocolFunctions.GetScanSampleData(block, 2));
        // 20 V over 16 bits; 100 mV/G: 1 V = 10 G = 10000 mG = 98.1 m/s²
        assertEquals(20f / 65536f, ProtocolFunctions.DigitalToAnalogFactor(20, 16), 0f);
        assertEquals(10000f, ProtocolFunctions.GetMeasurementUnitFactor(1, 100f), 0.01f);
        assertEquals(98.1f, ProtocolFunctions.GetMeasurementUnitFactor(0, 100f), 0.001f);
        // 9.81 m/s² converted from unit 0 to unit 1 gives 1000 mG.
        assertEquals(1000f, Functions.ConvertValue(9.81f, 0, 1), 0.001f);
        // 7, which is binary 111, gives 3 channels.
        assertEquals(3, Functions.GetChannelCount(7));
        assertEquals(1, Functions.GetChannelCount(1));
    }

    private static CAdapterHolder.CMeasuringPointItem point(int status) {
        // A point item built from null is enough here, because only its status is used.
        CAdapterHolder.CMeasuringPointItem p = new CAdapterHolder.CMeasuringPointItem(null);
        p.SetMeasuringStatus(status);
        return p;
    }

    private static int section(int... statuses) {
        ArrayList<CAdapterHolder.CMeasuringPointItem> points = new ArrayList<>();
        for (int s : statuses) points.add(point(s));
        CAdapterHolder.CMeasuringPointSectionItem section = new CAdapterHolder.CMeasuringPointSectionItem();
        Functions.SetSectionStatus(section, points);
        return section.GetMeasuringStatus();
    }

    @Test
    public void sectionIsDoneWhenNoPointIsOpen() {
        // Status 0 marks an open point. No points, or only open points, give 0; a mix of open and
        // closed points (measured 3 or deactivated 2) gives 1; no open point gives 3.
        assertEquals(0, section());
        assertEquals(0, section(0, 0));
        assertEquals(1, section(3, 0));
        assertEquals(1, section(2, 0));
        assertEquals(3, section(3, 2));
        assertEquals(3, section(2, 2));
    }

    @Test
    public void csvWithOtherRowCountThanSampleCountIsInvalid() throws Exception {
        File csv = File.createTempFile("measurement", ".csv");
        Files.write(csv.toPath(), ("CSV OnCare CM file\nSensor name,AS1100\nSensor type,1\nChannels,1\nSample count,3\n"
                + "Sample rate,1250,(Hz)\nTIMESERIES\nTime (ms),X,(mG)\n 0,1\n0.8,2\n").getBytes());
        Types.TCSVLoadMeasurementData data = new Types.TCSVLoadMeasurementData();
        data.MeasuringPointItem = new CAdapterHolder.CMeasuringPointItem(null);
        // Sample count 3 with only 2 data rows makes the load return -7.
        assertEquals(-7, new CCSVManager().LoadCSVFile(csv.getPath(), data));
        Files.write(csv.toPath(), ("CSV OnCare CM file\nSensor name,AS1100\nSensor type,1\nChannels,1\nSample count,2\n"
                + "Sample rate,1250,(Hz)\nTIMESERIES\nTime (ms),X,(mG)\n 0,1\n0.8,2\n").getBytes());
        // With a matching count of 2 the load returns 0 and both samples reach aDataY1; the
        // leading space in " 0" does not stop parsing.
        assertEquals(0, new CCSVManager().LoadCSVFile(csv.getPath(), data));
        assertEquals(2, data.aDataY1.size());
    }

    @Test
    public void purgeEmptiesAFolderAndKeepsIt() throws Exception {
        File dir = Files.createTempDirectory("purge").toFile();
        new File(dir, "a/b").mkdirs();
        new File(dir, "a/b/c.csv").createNewFile();
        // Removes the nested folders and files but leaves dir itself in place.
        Functions.PurgeDirectory(dir);
        assertEquals(0, dir.list().length);
        // The extension is the text after the last dot, and it is empty when there is no dot.
        assertEquals("csv", Functions.GetFileExtension(new File("x/m.1.csv")));
        assertEquals("", Functions.GetFileExtension(new File("noext")));
    }
}
