package net.evravan.live_reporter_plus;

import static org.junit.Assert.assertEquals;

import android.media.Image;
import android.text.InputFilter;
import android.widget.EditText;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the input fields (push and settings) and of the camera2 frame layout. */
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
}
