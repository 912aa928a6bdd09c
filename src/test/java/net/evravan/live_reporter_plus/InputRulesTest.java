package net.evravan.live_reporter_plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.Image;
import android.text.InputFilter;
import android.widget.EditText;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the input fields (push and settings), of the camera2 frame layout and of the frame resizer. */
@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {

    private static String typed(InputFilter filter, String text) {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[] {filter});
        field.setText(text);
        return field.getText().toString();
    }

    @Test
    public void fieldsKeepOnlyWhatTheyMayHold() {
        assertEquals("8554", typed(new NumberFilter(), "8 5a5-4"));
        assertEquals("192.168.0.1user:p@ss", typed(new AlphabetFilter(), "192.168.0.1 user:p@ss\u00e9"));
        assertEquals("live/cam_1.sdp", typed(new NameFilter(), "live/cam_1 ?#.sdp"));
    }

    /** A 4x2 image whose two chroma samples lie at the given memory, read through the given planes. */
    private static Image image(int pixelStride, ByteBuffer u, ByteBuffer v) {
        Image.Plane[] planes = {plane(1, ByteBuffer.allocate(8)), plane(pixelStride, u), plane(pixelStride, v)};
        return new Image() {
            public int getFormat() { return 0x23; }
            public int getWidth() { return 4; }
            public int getHeight() { return 2; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Image.Plane[] getPlanes() { return planes; }
            public void close() { }
        };
    }

    private static Image.Plane plane(int pixelStride, ByteBuffer buffer) {
        return new Image.Plane() {
            public int getRowStride() { return 4; }
            public int getPixelStride() { return pixelStride; }
            public ByteBuffer getBuffer() { return buffer; }
        };
    }

    private static ByteBuffer at(byte[] memory, int offset) {
        return ByteBuffer.wrap(memory, offset, memory.length - offset).slice();
    }

    @Test
    public void chromaLayoutIsToldFromThePlanes() {
        byte[] uFirst = {10, 20, 11, 21};
        assertEquals(0, PixelFormatAnalyzer.getPixelFormat(image(2, at(uFirst, 0), at(uFirst, 1))));
        byte[] vFirst = {20, 10, 21, 11};
        assertEquals(1, PixelFormatAnalyzer.getPixelFormat(image(2, at(vFirst, 1), at(vFirst, 0))));
        assertEquals(2, PixelFormatAnalyzer.getPixelFormat(image(1, ByteBuffer.allocate(2), ByteBuffer.allocate(2))));
    }

    @Test
    public void reopenedResizerKeepsInputFormatAndRotation() {
        // A 4x2 NV21 frame turned by 180 degrees into I420, before and after a close and open.
        VideoJNIResizer resizer = new VideoJNIResizer();
        resizer.setInputWidth(4);
        resizer.setInputPitch(4);
        resizer.setInputHeight(2);
        resizer.setOutputWidth(4);
        resizer.setOutputPitch(4);
        resizer.setOutputHeight(2);
        resizer.setOutputColorFormatType(VideoJNIResizer.OUTPUT_COLOR_FORMAT_YUV420P);
        ByteBuffer in = ByteBuffer.allocateDirect(12);
        for (int i = 0; i < 12; i++) {
            in.put(i, (byte) i);
        }
        for (int round = 0; round < 2; round++) {
            assertTrue(resizer.open());
            resizer.setInputColorFormatType(VideoJNIResizer.INPUT_COLOR_FORMAT_YUV420SPCrCb);
            resizer.setRotation(VideoFrameConverter.ROTATE_FRAME_OPS180);
            ByteBuffer out = ByteBuffer.allocateDirect(12);
            resizer.setInputFrame(in);
            resizer.setOutputFrame(out);
            assertTrue(resizer.execute());
            byte[] frame = new byte[12];
            out.get(frame);
            assertArrayEquals(new byte[] {7, 6, 5, 4, 3, 2, 1, 0, 11, 9, 10, 8}, frame);
            resizer.close();
        }
    }
}
