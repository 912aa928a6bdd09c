package net.evravan.live_reporter_plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15: AACFileDump writes an ADTS stream, one header before each AAC frame. */
@RunWith(RobolectricTestRunner.class)
public class AACFileDumpTest {

    @Test
    public void framesGetADTSHeaders() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        AACFileDump dump = new AACFileDump();
        dump.setProfile(AACFileDump.AAC_PRFILE_LC);
        assertTrue(dump.open());
        byte[] frame = new byte[371];
        Arrays.fill(frame, (byte) 7);
        for (int i = 0; i < 2; i++) {
            dump.setAACFrameBuffer(ByteBuffer.wrap(frame));
            dump.write();
        }
        dump.close();

        File[] files = dir.listFiles((d, name) -> name.startsWith("aac_dump_") && name.endsWith(".aac"));
        assertEquals(1, files.length);
        byte[] data = Files.readAllBytes(files[0].toPath());
        assertEquals(2 * 378, data.length);
        byte[] header = {(byte) 0xFF, (byte) 0xF1, 0x50, 0x40, 0x2F, 0x5F, (byte) 0xFC};
        assertArrayEquals(header, Arrays.copyOfRange(data, 0, 7));
        assertArrayEquals(header, Arrays.copyOfRange(data, 378, 385));
        assertEquals(7, data[377]);
    }
}
