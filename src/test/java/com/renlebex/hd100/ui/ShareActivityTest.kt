/*
 * Checks the share screen end to end: it shows the device's invite code, referral count and rules,
 * and draws a QR code whose black and white modules match what zxing encodes from the stored share
 * link with the same hints. Pressing share must copy the share text and link to the clipboard and
 * confirm it on screen.
 */
package com.renlebex.hd100.ui

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.renlebex.hd100.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {
    @Test
    fun showsCodeQrRulesAndCopiesTheShareText() {
        TestSupport.startBackend()
        storeDeviceInfo()
        val share = Robolectric.buildActivity(ShareActivity::class.java).setup().get()
        assertTrue(share.texts().containsAll(listOf(kv("code"), "成功推广0人，再推广18人即可得永久VIP", kv("api_rule_text"))))

        // The QR modules outside the logo are those zxing makes of the share link.
        val qr = (share.allViews().filterIsInstance<ImageView>().last { it.drawable is BitmapDrawable }.drawable as BitmapDrawable).bitmap
        val w = qr.width
        val pixels = IntArray(w * qr.height)
        qr.getPixels(pixels, 0, w, 0, 0, w, qr.height)
        // These hints must match the screen's own, with error level H and no margin, or the matrix
        // would not line up pixel for pixel.
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "utf-8", EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H, EncodeHintType.MARGIN to 0)
        val matrix = QRCodeWriter().encode(kv("api_share"), BarcodeFormat.QR_CODE, w, qr.height, hints)
        // Only pixels that are exactly black or white count as modules; logo pixels in other
        // colours are skipped.
        val modules = pixels.indices.filter { pixels[it] == Color.BLACK || pixels[it] == Color.WHITE }
        // More than two thirds of all pixels must be modules; for a 300 by 300 bitmap that is over
        // 60000 of 90000, so a logo cannot cover most of the code.
        assertTrue(modules.size > pixels.size * 2 / 3)
        // Index it maps to x = it % w and y = it / w, the same row-major order getPixels filled.
        assertTrue(modules.all { (pixels[it] == Color.BLACK) == matrix.get(it % w, it / w) })

        share.press("分享")
        val clip = (share.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The clip is the share text, one space, then the share link.
        assertEquals(kv("api_share_text") + " " + kv("api_share"), clip.getItemAt(0).text.toString())
        assertTrue(share.texts().contains("专属链接已复制，在微信和微博中与朋友一起分享"))
        TestSupport.waitUntil { kv("init_info") == "2" }
        share.showLoading()
        share.assertLoadingShows()
    }
}
