/*
 * Renders a fixed-size "sound card" poster for a stored recording and shows it in a bottom sheet
 * with save and share buttons. The bitmap is drawn once, and the preview and both button callbacks
 * reuse that same object. The poster is drawn top-down with a running y cursor: each text block
 * placed by putPosterText returns the next free y. Saving writes a PNG through MediaStore on API
 * 29 and up, or to the public Pictures folder below that. Sharing writes the PNG to the cache
 * folder and passes a FileProvider content URI to a chooser.
 */
package xyz.landator.babyradio

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.FileProvider
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import org.json.JSONObject

// 底部弹窗:从已有录音渲染一张"声音卡片"海报,保存相册或分享
fun showPosterSheet(act: Activity, recId: String) {
    // When the recording id is unknown, the function returns the toast's result and no dialog is
    // built.
    val r = Store.recordingOf(recId) ?: return toast(act, "录音不见了")
    // Drawn once here, so the preview, the saved file and the shared file are the same pixels.
    val poster = renderPosterBitmap(act, r)

    val dlg = BottomSheetDialog(act)
    val box = LinearLayout(act).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dpPx(20), dpPx(16), dpPx(20), dpPx(24))
    }
    box.addView(
        label(act, "声音卡片已生成", 17f, C.INK, true)
            .apply { setPadding(0, 0, 0, dpPx(10)) }
    )
    val img = ImageView(act).apply {
        setImageBitmap(poster)
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, o: Outline) {
                // The outline reads the view's current width and height, so the rounded clip
                // follows the size set by layout rather than the bitmap's pixel size.
                o.setRoundRect(0, 0, v.width, v.height, v.dpPx(20).toFloat())
            }
        }
        // With match-parent width and wrap-content height, adjustViewBounds keeps the 3:4 poster
        // ratio as it scales to the sheet width.
        adjustViewBounds = true
    }
    box.addView(img, LinearLayout.LayoutParams(-1, -2))

    val row = LinearLayout(act).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, act.dpPx(16), 0, 0)
    }
    row.addView(
        btn(act, "保存到相册", false) { savePosterToGallery(act, poster) }.apply {
            // Zero width with weight 1 on both buttons splits the row evenly, and the right margin
            // on the first button alone makes the gap.
            layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = act.dpPx(10) }
        }
    )
    row.addView(
        btn(act, "分享", true) { sharePoster(act, poster) }.apply {
            layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        }
    )
    box.addView(row)

    dlg.setContentView(box)
    dlg.show()
}

/** 用纯 Canvas 手绘一张 1080×1440 的海报位图。 */
private fun renderPosterBitmap(act: Activity, r: JSONObject): Bitmap {
    val W = 1080
    val H = 1440
    // The size is fixed in pixels whatever the screen density, and ARGB_8888 costs 1080×1440×4 =
    // 6,220,800 bytes.
    val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)

    // —— 背景:深色渐变 ——
    val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = LinearGradient(
            0f, 0f, W.toFloat(), H.toFloat(),
            C.NIGHT, 0xFF3A2E4A.toInt(), Shader.TileMode.CLAMP
        )
    }
    c.drawRect(0f, 0f, W.toFloat(), H.toFloat(), bg)
    // 顶部淡淡的高光
    val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The glow fades from a translucent tint to alpha 0 across the top 520 px only.
        shader = LinearGradient(
            0f, 0f, 0f, 520f,
            0x33EF6B62, 0x001E1B2E, Shader.TileMode.CLAMP
        )
    }
    c.drawRect(0f, 0f, W.toFloat(), 520f, glow)
    // 星星点缀
    val star = Paint(Paint.ANTI_ALIAS_FLAG)
    // The fixed seed gives the same 90 stars on every poster, with each radius in 1.5 to 5.0 px.
    val rng = Random(7)
    repeat(90) {
        val sx = rng.nextFloat() * W
        val sy = rng.nextFloat() * H
        val sr = rng.nextFloat() * 3.5f + 1.5f
        star.color = if (rng.nextBoolean()) 0xB8FFE9B8.toInt() else 0x80FFFFFF.toInt()
        c.drawCircle(sx, sy, sr, star)
    }
    // 两个柔和光晕
    val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x24FFFFFF }
    c.drawCircle(950f, 210f, 150f, halo)
    val halo2 = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x18FFFFFF }
    c.drawCircle(120f, 1240f, 110f, halo2)

    // —— 内容 ——
    val mem = Store.memberOf(r.optString("memberId"))
    val baby = Store.settings().optString("babyName").ifEmpty { "宝宝" }
    val date = SimpleDateFormat("M月d日", Locale.CHINA).format(Date(r.optLong("createdAt")))
    val sec = r.optInt("durationSec")
    // Seconds split into minutes and zero-padded seconds, so 125 gives 2'05".
    val dur = "%d'%02d\"".format(sec / 60, sec % 60)

    var y = 130f
    // 顶部品牌
    y = putPosterText(W, c, y, "宝宝电台", 40f, 0xCCFFE9B8.toInt(), false, 6f)
    // 主标题
    y = putPosterText(W, c, y, "给「${baby}」的一段声音", 58f, Color.WHITE, true, 40f)

    // 圆形头像
    val avatarId = r.optString("memberAvatarId", "star")
    val avatarRes = avatarResId(act, avatarId)
    val avatarBmp = BitmapFactory.decodeResource(act.resources, avatarRes)
    val cx = W / 2f
    // The centre sits 150 below the cursor, so the 150 px photo starts at y, while the ring
    // (radius 164) reaches 14 px into the 40 px gap left by the title.
    val cy = y + 150f
    val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF6EFE4.toInt() }
    c.drawCircle(cx, cy, 150f + 14f, ring)
    val path = Path().apply { addCircle(cx, cy, 150f, Path.Direction.CW) }
    // The clip keeps the avatar, or the coral fallback fill, inside the circle, and restore
    // removes it before later drawing.
    c.save(); c.clipPath(path)
    // decodeResource can return null, for example for a non-bitmap resource, and then a plain
    // coral disc is drawn.
    if (avatarBmp != null) {
        val dst = RectF(cx - 150f, cy - 150f, cx + 150f, cy + 150f)
        c.drawBitmap(avatarBmp, null, dst, Paint(Paint.FILTER_BITMAP_FLAG))
    } else {
        c.drawColor(C.CORAL)
    }
    c.restore()
    // Advances past the 300 px diameter plus a 46 px gap, which also holds the ring's lower 14 px.
    y = y + 300f + 46f

    // 录制者 + 信息行
    val nm = mem?.optString("name") ?: "家人"
    val rel = mem?.optString("relation") ?: ""
    // The relation is prefixed only when it is non-empty and differs from the name. With no member
    // found, the name falls back to 家人 and the relation to empty.
    val who = if (rel.isNotEmpty() && rel != nm) "$rel · $nm" else nm
    y = putPosterText(W, c, y, who, 54f, Color.WHITE, true, 10f)
    y = putPosterText(W, c, y, "$dur · ${date}录下 · ${r.optString("gestText")}", 36f, 0xB3FFFFFF.toInt(), false, 30f)

    // 留言
    val note = r.optString("note")
    // A note line is drawn, and y advanced, only when the recording has a note.
    if (note.isNotEmpty()) {
        y = putPosterText(W, c, y, "“$note”", 42f, 0xFFEFE7DA.toInt(), false, 26f)
    }

    // Scene tag chip
    val scene = r.optString("scene", "聊天")
    val chipPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 34f; color = Color.WHITE; typeface = AppFont.med ?: Typeface.DEFAULT
    }
    // The pill spans the text width plus 44 px on each side and is 76 px tall. A 38 px corner
    // radius is half the height, so the ends are semicircles.
    val tw = chipPaint.measureText(scene)
    val chipPaintBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = C.CORAL }
    val half = tw / 2f
    val chipLeft = cx - half
    c.drawRoundRect(RectF(chipLeft - 44f, y, half + cx + 44f, y + 76), 38f, 38f, chipPaintBg)
    // The layout width is the measured width plus 4 so that rounding down cannot wrap the tag onto
    // a second line.
    val chipLayout = StaticLayout.Builder
        .obtain(scene, 0, scene.length, chipPaint, tw.toInt() + 4)
        .build()
    c.save(); c.translate(chipLeft, y + 22f); chipLayout.draw(c); c.restore()
    // 76 px for the chip plus 32 px of spacing. The footer below is anchored to the bottom edge
    // and does not read y.
    y += 108f

    // 底部文案
    val foot = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 34f; color = 0x99FFFFFF.toInt(); typeface = AppFont.reg ?: Typeface.DEFAULT
    }
    val footText = "❤ ${gestInfo().weekText} · 我在宝宝电台等你哦"
    // Centred by subtracting half the measured width from the middle, with the baseline fixed 90
    // px above the bottom edge.
    c.drawText(footText, cx - foot.measureText(footText) / 2f, H - 90f, foot)

    return bmp
}

/** 在海报上量出居中文本并往下推进,返回新的 y 坐标。 */
private fun putPosterText(
    w: Int, c: Canvas, y: Float, text: String, size: Float,
    color: Int, bold: Boolean = false, gap: Float = 30f
): Float {
    val tp = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size; this.color = color; isFakeBoldText = bold
        typeface = AppFont.med ?: Typeface.DEFAULT
        // For bold text, the medium font is kept if loaded and otherwise the system bold face is
        // used. The fake-bold flag thickens strokes in either case.
        if (bold) typeface = AppFont.med ?: Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    val lay = StaticLayout.Builder
        .obtain(text, 0, text.length, tp, w - 200)
        .setAlignment(Layout.Alignment.ALIGN_CENTER)
        .setLineSpacing(12f, 1f)
        .build()
    c.save(); c.translate(100f, y); lay.draw(c); c.restore()
    // Returns the block's bottom plus the gap. For example, at y 130 with a 50 px layout and gap
    // 6, the result is 186.
    return y + lay.height + gap
}

// 保存海报到相册:API29+ MediaStore,低版本公共 Pictures 目录(需要 WRITE_EXTERNAL_STORAGE)
private fun savePosterToGallery(act: Activity, bmp: Bitmap) {
    // Below API 29 without the permission, the request is only started and the method returns. The
    // user must tap save again after granting, because the result is not awaited here.
    @Suppress("DEPRECATION")
    if (Build.VERSION.SDK_INT < 29 &&
        !hasPerm(act, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    ) {
        // 先告知用途再申请权限
        requestPermsWithPurpose(
            act, Manifest.permission.WRITE_EXTERNAL_STORAGE, 101,
            "存储权限使用说明",
            "保存分享海报到相册需要写入存储权限（WRITE_EXTERNAL_STORAGE）。\n\n" +
                "海报图片仅保存到您相册的「宝宝电台」目录，不会读取您相册中的其他照片；" +
                "拒绝授权仅无法保存海报。"
        )
        toast(act, "已申请相册权限，请再点一次保存")
        return
    }
    try {
        // A millisecond timestamp keeps repeated saves from colliding on one display name.
        val name = "babyradio_card_${System.currentTimeMillis()}.png"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cv = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/宝宝电台")
                // IS_PENDING = 1 hides the entry from other apps until the update below sets it
                // back to 0 after the bytes are written.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            // 显式使用 external_primary 卷,并对 insert 结果判空
            val uri = act.contentResolver.insert(
                MediaStore.Images.Media.getContentUri("external_primary"), cv
            ) ?: throw IllegalStateException("相册插入记录失败")
            (act.contentResolver.openOutputStream(uri)
                ?: throw IllegalStateException("相册写入流不可用")).use { os ->
                if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                    throw IllegalStateException("图片编码写入失败")
                }
            }
            act.contentResolver.update(
                uri,
                ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                null, null
            )
            // 回读媒体库记录,确认路径与大小正常
            act.contentResolver.query(uri,
                arrayOf(MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.SIZE),
                null, null, null
            )?.use { cur ->
                if (cur.moveToFirst()) {
                    val rp = cur.getString(0) ?: ""
                    val sz = cur.getLong(1)
                    Log.i("babyradio", "poster saved: $rp/$name size=$sz")
                    if (sz <= 0L) throw IllegalStateException("媒体库记录异常")
                }
            }
        } else {
            val dir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "宝宝电台"
            )
            if (!dir.exists()) dir.mkdirs()
            val file = File(dir, name)
            // compress returning false is raised as an error, so the success toast only follows a
            // completed encode.
            file.outputStream().use {
                if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, it)) {
                    throw IllegalStateException("图片编码写入失败")
                }
            }
            // 低版本通知媒体库扫描新图片
            @Suppress("DEPRECATION")
            MediaScannerConnection.scanFile(act,
                arrayOf(file.absolutePath), arrayOf("image/png"), null)
        }
        // 文案明示保存位置
        toast(act, "已保存到系统相册「宝宝电台」")
    } catch (e: Exception) {
        // Every failure in both branches ends here, with the exception message or nothing if there
        // is none.
        toast(act, "保存失败：${e.message ?: ""}")
    }
}

// 分享海报:写入 cacheDir/shared_images/,经 FileProvider 出 content:// 给三方
private fun sharePoster(act: Activity, bmp: Bitmap) {
    try {
        val dir = File(act.cacheDir, "shared_images").apply { if (!exists()) mkdirs() }
        val file = File(dir, "babyradio_card_${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The authority is the package name plus ".fileprovider". getUriForFile throws if no
        // provider with that authority covers this path, and the catch below handles that.
        val uri = FileProvider.getUriForFile(act, "${act.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, "【宝宝电台】这段声音送给你，打开图片就能看到是谁在等宝宝哦")
            // The read grant lets the receiving app open the content URI without storage
            // permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The chooser lets the user pick a target, and if none exists, startActivity's exception
        // is shown as a share failure.
        act.startActivity(Intent.createChooser(send, "分享声音卡片"))
    } catch (e: Exception) {
        toast(act, "分享失败：${e.message ?: ""}")
    }
}
