// Stand-in for the phone's camera: hands the scanner the picture in view. A test or run sets what it
// sees with show(text): a QR code of the text, drawn with zxing's encoder.
package standin.camera

import android.graphics.Bitmap
import android.graphics.Color

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

object Camera {
    private var picture: Bitmap? = null

    fun show(text: String) {
        val size = 300
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val pixels = IntArray(size * size) { if (matrix.get(it % size, it / size)) Color.BLACK else Color.WHITE }
        picture = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }

    /** The picture in view, or null when the camera sees nothing. */
    fun takePicture(): Bitmap? {
        return picture
    }
}
