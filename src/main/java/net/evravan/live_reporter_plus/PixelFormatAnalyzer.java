package net.evravan.live_reporter_plus;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Tells how a YUV_420_888 image holds its chroma, in the codes VideoFrameConverter copies by:
 * 0 interleaved U first in planes[1] (NV12), 1 interleaved V first in planes[2] (NV21),
 * 2 separate planes (I420).
 */
public class PixelFormatAnalyzer {

    public static int getPixelFormat(Image image) {
        Image.Plane[] planes = image.getPlanes();

        if (planes[1].getPixelStride() == 1) {
            return 2;
        }

        // Interleaved chroma planes share memory: the plane that starts first holds the other
        // plane's samples at its odd indexes.
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        for (int i = 0; i + 1 < Math.min(u.remaining(), v.remaining()); i += 2) {
            boolean uFirst = u.get(u.position() + i + 1) == v.get(v.position() + i);
            boolean vFirst = v.get(v.position() + i + 1) == u.get(u.position() + i);
            if (uFirst != vFirst) {
                return uFirst ? 0 : 1;
            }
        }
        return 1;
    }
}
