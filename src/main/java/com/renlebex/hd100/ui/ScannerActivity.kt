/*
 * Builds a black screen with a centred hint, then on each resume takes one picture from Camera,
 * tries to read a QR code from it and finishes straight away, so each launch makes a single scan
 * attempt.
 */
package com.renlebex.hd100.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import com.google.zxing.BinaryBitmap
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

import standin.camera.Camera

/** Scans a QR code with the camera and returns its text as the "SCAN_RESULT" extra. */
class ScannerActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val frame = FrameLayout(this)
        frame.setBackgroundColor(Color.BLACK)
        val hint = TextView(this)
        hint.setText("将二维码放入框内，即可自动扫描")
        hint.setTextColor(Color.WHITE)
        hint.setGravity(Gravity.CENTER)
        frame.addView(hint, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(frame)
    }

    override fun onResume() {
        super.onResume()
        // takePicture may return null; the let then yields null, which is handled like a picture
        // with no readable code.
        val text = Camera.takePicture()?.let { decode(it) }
        if (text != null) {
            setResult(RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
        } else {
            Toast.makeText(this, "未识别到二维码", Toast.LENGTH_SHORT).show()
        }
        // Runs on both paths; without a setResult call, the caller receives RESULT_CANCELED.
        finish()
    }

    private fun decode(picture: Bitmap): String? {
        // Holds one ARGB int per pixel, row after row: a 640 x 480 picture gives 307200 entries.
        val pixels = IntArray(picture.width * picture.height)
        picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
        val source = RGBLuminanceSource(picture.width, picture.height, pixels)
        // ZXing signals an absent or unreadable code with ReaderException subclasses; any of them
        // becomes null here.
        return try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            null
        }
    }
}
