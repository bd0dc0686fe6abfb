package es.dorsatia.llamada;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.Rect;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowNativeImageDecoder;

/**
 * Host fix: Robolectric's legacy ImageDecoder lacks the file-descriptor decoder of SDK 34+, so an
 * ImageView given a file or content URI (a contact's photo) gets no decoder and throws. This reads
 * the descriptor as a stream, which the legacy decoder supports. Native graphics keep their own.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28, shadowPicker = DecodificadorDeFotos.Picker.class)
public class DecodificadorDeFotos extends ShadowImageDecoder {

    @Implementation(minSdk = 34)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) {
        return nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, source);
    }

    /** Host fix: data the decoder cannot read makes it throw, as on a phone, not fail inside the shadow. */
    @Implementation(minSdk = 34)
    protected static Bitmap nDecodeBitmap(long nativePtr, ImageDecoder decoder, boolean doPostProcess, int width, int height,
            Rect cropRect, boolean mutable, int allocator, boolean unpremulRequired, boolean conserveMemory,
            boolean decodeAsAlphaMask, long desiredColorSpace, boolean extended) throws IOException {
        try {
            return ShadowImageDecoder.nDecodeBitmap(nativePtr, decoder, doPostProcess, width, height, cropRect, mutable,
                    allocator, unpremulRequired, conserveMemory, decodeAsAlphaMask, desiredColorSpace, extended);
        } catch (NullPointerException undecodable) {
            throw new IOException("undecodable image", undecodable);
        }
    }

    public static class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(DecodificadorDeFotos.class, ShadowNativeImageDecoder.class);
        }
    }
}
