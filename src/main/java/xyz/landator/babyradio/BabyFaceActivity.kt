/*
 * Builds a screen where the user picks a photo for each of two roles ("mom" and "dad") and sends
 * both to a backend that returns two generated images ("son" and "daughter"), which can then be
 * saved to the device gallery. Picked photos are decoded upright and downscaled, then JPEG-encoded
 * into `jpegs`. `startGenerate` posts both JPEGs as a hand-built multipart request on a background
 * thread and returns to the UI thread for results or errors. A per-day counter in
 * SharedPreferences caps tries before any request is sent, and a server quota response fills that
 * counter. Gallery reads and legacy storage writes first ask for a runtime permission, and the
 * pick resumes in the permission callback.
 */
package xyz.landator.babyradio

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * 预测宝宝长相：上传父母正面素颜照 → AI 生成儿子/女儿两张长大后的样子（娱乐参考）。
 * 对接后端 /api/v1/baby/preview，每日 3 次。
 */
class BabyFaceActivity : BaseActivity() {

    private val picked = LinkedHashMap<String, Bitmap>() // mom/dad 预览图
    /**
     * Upload bytes keyed "mom"/"dad"; both keys must be present before `startGenerate` will send a
     * request, and a later pick for the same key replaces the earlier bytes.
     */
    private val jpegs = LinkedHashMap<String, ByteArray>() // mom/dad 上传 JPEG
    private val previews = LinkedHashMap<String, ImageView>()
    /**
     * Filled by `makeUploadCard`; `onPicked` hides the entry for a key once its photo is shown.
     */
    private val placeholders = LinkedHashMap<String, View>()
    /**
     * Filled by `makeResultCard` and keyed "son"/"daughter", matching the JSON fields the backend
     * returns.
     */
    private val resultViews = LinkedHashMap<String, ImageView>()
    /**
     * Empty until the first successful generation, so a save button tapped before then does
     * nothing.
     */
    private val results = LinkedHashMap<String, Bitmap>()
    // 等待相册权限授权后要选图的角色（mom/dad）。
    private var pendingPickKey: String? = null

    private lateinit var genBtn: Button
    private lateinit var progressBox: LinearLayout
    private lateinit var resultBox: LinearLayout
    /**
     * Kept so `showResults` can scroll the page down to the result section.
     */
    private lateinit var scrollRef: ScrollView
    /**
     * Set while a request is in flight, which makes further taps on the generate button do
     * nothing.
     */
    private var generating = false
    /**
     * Used both as the local cap check and as the value written when the server reports its quota
     * is used up.
     */
    private val dailyLimit = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scrollRef = buildUi()
        setContentView(scrollRef)
    }

    private fun buildUi(): ScrollView {
        val scroll = ScrollView(this).apply { setBackgroundColor(C.BG) }
        // All sections stack vertically in this box, which is the only child of the ScrollView.
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; pad(20, 18, 20, 30) }
        scroll.addView(box, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        box.addView(FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpPx(46))
            addView(this@BabyFaceActivity.navBack(), FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.START))
            addView(label("预测宝宝长相", 18f, C.INK, true).apply { gravity = Gravity.CENTER }, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        })
        box.addView(label("上传爸妈照片，生成宝宝长大后的样子（娱乐参考）", 12f, C.MUT))
        box.addView(TextView(this).apply {
            text = "请上传 宝妈、宝爸 的正面素颜照片：正脸、不戴眼镜帽子、光线充足"
            textSize = 11f; setTextColor(0xFF987644.toInt())
            background = roundBgPx(0xFFFFF2D5.toInt(), dpPx(12))
            pad(14, 10, 14, 10)
        }, matchWrap().apply { topMargin = dpPx(14) })

        box.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // Each card gets width 0 and weight 1, so the two cards split the row evenly; a 12dp
            // spacer goes in only before the second card.
            listOf("mom" to "宝妈正面照", "dad" to "宝爸正面照").forEachIndexed { i, (k, name) ->
                if (i == 1) addView(View(this@BabyFaceActivity), LinearLayout.LayoutParams(dpPx(12), 1))
                addView(makeUploadCard(k, name), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { topMargin = dpPx(14) })
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        genBtn = Button(this).apply {
            text = "生成宝宝盲盒"; textSize = 16f; setTextColor(Color.WHITE); typeface = AppFont.med
            background = ripple(roundBgPx(C.CORAL, dpPx(999)), 0x24000000); isAllCaps = false; stateListAnimator = null
            pad(0, 14, 0, 14)
            // The `generating` check stops a second request from starting while one is running, on
            // top of the button being disabled.
            setOnClickListener { if (!generating) startGenerate() }
        }
        box.addView(genBtn, matchWrap().apply { topMargin = dpPx(20); height = dpPx(52) })

        // Hidden until a request starts, and hidden again by `showResults` or `resetGenerate`.
        progressBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; visibility = View.GONE
            addView(ProgressBar(this@BabyFaceActivity).apply { indeterminateTintList = ColorStateList.valueOf(C.CORAL) })
            addView(label("AI 正在画宝宝…大约十几秒，请稍候", 12f, C.MUT).apply { setPadding(0, dpPx(10), 0, 0) })
        }
        box.addView(progressBox, matchWrap().apply { topMargin = dpPx(18) })

        // Stays hidden until a successful response; starting a new request hides it again.
        resultBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; visibility = View.GONE
            addView(label("宝宝长大后的样子", 16f, C.INK, true).apply { setPadding(0, dpPx(6), 0, dpPx(2)) })
            addView(label("喜欢哪张就保存哪张，点图下方按钮存进相册", 11f, C.MUT))
            addView(LinearLayout(this@BabyFaceActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                listOf("son" to "儿子", "daughter" to "女儿").forEachIndexed { i, (k, name) ->
                    if (i == 1) addView(View(this@BabyFaceActivity), LinearLayout.LayoutParams(dpPx(12), 1))
                    addView(makeResultCard(k, name), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { topMargin = dpPx(12) })
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        box.addView(resultBox, matchWrap().apply { topMargin = dpPx(16) })

        box.addView(label("生成结果由 AI 合成，仅供娱乐参考，不代表孩子的真实长相。", 10f, C.MUT).apply {
            gravity = Gravity.CENTER; setPadding(0, dpPx(18), 0, 0)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return scroll
    }

    private fun matchWrap() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    /**
     * Both the placeholder text and the preview image fill the same FrameLayout, so showing one
     * and hiding the other swaps what the card displays.
     */
    private fun makeUploadCard(key: String, name: String): View {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = ripple(roundBgPx(C.SURFACE, dpPx(20)), 0x1A000000); pad(10, 10, 10, 12)
            pressable()
            setOnClickListener { pickPhoto(key) }
        }
        card.addView(FrameLayout(this).apply {
            background = roundBgPx(C.BLUSH, dpPx(16))
            addView(TextView(this@BabyFaceActivity).apply {
                text = "＋\n上传照片"; gravity = Gravity.CENTER; textSize = 13f; setTextColor(C.MUT)
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
            addView(ImageView(this@BabyFaceActivity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP; visibility = View.GONE
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpPx(150)))
        card.addView(label(name, 14f, C.INK, true).apply { setPadding(dpPx(2), dpPx(9), 0, 0) })
        card.addView(label("正面 · 素颜 · 光线充足", 10f, C.MUT).apply { setPadding(dpPx(2), dpPx(2), 0, 0) })
        // Index 0 is the placeholder and index 1 is the ImageView, which follows from the order of
        // the two `addView` calls above; reordering them would break these casts.
        placeholders[key] = (card.getChildAt(0) as FrameLayout).getChildAt(0)
        previews[key] = (card.getChildAt(0) as FrameLayout).getChildAt(1) as ImageView
        return card
    }

    private fun makeResultCard(kind: String, tag: String): View {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = roundBgPx(C.SURFACE, dpPx(20)); pad(10, 10, 10, 12)
        }
        val img = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = roundBgPx(C.BLUSH, dpPx(16))
        }
        card.addView(img, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpPx(190)))
        card.addView(label(tag, 14f, C.INK, true).apply { gravity = Gravity.CENTER; setPadding(0, dpPx(9), 0, 0) })
        card.addView(Button(this).apply {
            text = "保存图片"; textSize = 13f; setTextColor(C.CORAL); typeface = AppFont.med
            background = ripple(roundBgPx(C.CORAL_SOFT, dpPx(999)), 0x24000000); isAllCaps = false; stateListAnimator = null
            pad(0, 9, 0, 9)
            // Saves whatever bitmap is currently stored for this kind, which is the most recent
            // successful result.
            setOnClickListener { results[kind]?.let { saveToGallery(it, kind) } }
        }, matchWrap().apply { topMargin = dpPx(8); height = dpPx(38) })
        resultViews[kind] = img
        return card
    }

    // ---- 照片选择（本地相册选图；API 33+ 走 READ_MEDIA_IMAGES） ----
    private fun galleryPerm(): String = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE

    /**
     * When the permission is missing, the role is stored and the request is made, and the gallery
     * opens later from `onRequestPermissionsResult` with request code 104.
     */
    private fun pickPhoto(key: String) {
        if (!hasPerm(this, galleryPerm())) {
            // 权限流程：先向用户说明用途再申请 → 授权后在回调里去选图。
            pendingPickKey = key
            // The dialog text names the same permission that `galleryPerm` picks for the running
            // API level.
            requestPermsWithPurpose(this, galleryPerm(), 104,
                "照片权限使用说明",
                "选择${if (key == "mom") "宝妈" else "宝爸"}的正面照片用于「生成宝宝盲盒」需要读取您的相册（${if (Build.VERSION.SDK_INT >= 33) "READ_MEDIA_IMAGES" else "READ_EXTERNAL_STORAGE"}）。\n\n仅读取您主动选中的那张照片，用于本次 AI 生成处理，不会浏览或上传您相册中的其他照片。")
            return
        }
        openGallery(key)
    }

    private fun openGallery(key: String) {
        // PictureSelector 相册选单张图片，返回 availablePath 解码。
        PictureSelector.create(this)
            .openGallery(SelectMimeType.ofImage())
            .setMaxSelectNum(1)
            .setImageEngine(BabyGlideEngine.createGlideEngine())
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>?) {
                    // A cancelled or empty selection returns without changing anything; only the
                    // first item is used because the picker is limited to one.
                    val path = result?.firstOrNull()?.availablePath ?: return
                    onPicked(key, path)
                }
                override fun onCancel() {}
            })
    }

    /**
     * Only request code 104 (gallery read) is handled here. The 102 write request from
     * `saveToGallery` is not resumed, so the user has to tap save again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 104) {
            // An empty results array, which can happen when the request is interrupted, counts as
            // denied.
            val ok = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            // The pending role is cleared on both grant and deny, so a stale key can never reopen
            // the gallery later.
            val k = pendingPickKey; pendingPickKey = null
            // 授权 → 继续打开相册；拒绝 → 提示去系统设置开启。
            if (ok && k != null) openGallery(k)
            else if (!ok) toast("没有照片权限，无法选图；可在系统设置 > 应用权限里开启")
        }
    }

    /**
     * Any failure to read or decode leaves the earlier photo and bytes for this key as they were
     * and shows the exception message instead.
     */
    private fun onPicked(key: String, path: String) {
        try {
            // The longest side is capped at 1024 px before JPEG encoding, which keeps the upload
            // size bounded.
            val bmp = decodeUpright(path, 1024)
            picked[key] = bmp; jpegs[key] = toJpeg(bmp)
            previews[key]?.let { it.visibility = View.VISIBLE; it.setImageBitmap(bmp) }
            placeholders[key]?.visibility = View.GONE
        } catch (e: Exception) { toast("照片读取失败：${e.message}") }
    }

    // 打开照片输入流：content:// 走 ContentResolver，其他按文件路径读取。
    private fun openUprightInput(path: String): InputStream? =
        if (path.startsWith("content://")) contentResolver.openInputStream(Uri.parse(path)) else FileInputStream(path)

    // 按 EXIF 方向摆正照片，并缩放到最长边不超过 maxDim。
    private fun decodeUpright(path: String, maxDim: Int): Bitmap {
        // This first pass reads only the header dimensions into `bounds`. Each later step opens a
        // fresh stream because a decoded stream cannot be rewound.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        openUprightInput(path)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Doubles the sample size while the halved size still reaches `maxDim`. For example, with
        // 4000x3000 and 1024: 4000/2 = 2000 gives sample 2, then 4000/4 = 1000 stops, so the
        // decode is about 2000x1500.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxDim) sample *= 2
        // The second pass does the subsampled decode; a null stream or a failed decode throws,
        // which ends up in the catch of `onPicked`.
        val raw = openUprightInput(path)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
            ?: throw IllegalStateException("无法读取照片")
        // The third pass reads only the EXIF orientation; an unreadable stream falls back to
        // normal orientation, so no rotation is applied.
        val orientation = openUprightInput(path)?.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
            ?: ExifInterface.ORIENTATION_NORMAL
        // Only the three pure rotation values are handled; mirrored and transposed EXIF
        // orientations fall to 0 degrees.
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        // Rotating by 90 or 270 swaps width and height, for example 2000x1500 becomes 1500x2000
        // before scaling.
        val rotated = if (degrees != 0f) Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, Matrix().apply { postRotate(degrees) }, true) else raw
        // The exact scale-down is done after rotation. For example, 1500x2000 gives 1024/2000 =
        // 0.512, so the result is 768x1024; a scale of 1 or more leaves the bitmap unchanged.
        val scale = maxDim.toFloat() / maxOf(rotated.width, rotated.height)
        return if (scale < 1f) Bitmap.createScaledBitmap(rotated, (rotated.width * scale).toInt(), (rotated.height * scale).toInt(), true) else rotated
    }

    private fun toJpeg(bmp: Bitmap): ByteArray {
        // Quality 90 is used for upload; the saved gallery copies are encoded separately at 95.
        val out = ByteArrayOutputStream(); bmp.compress(Bitmap.CompressFormat.JPEG, 90, out); return out.toByteArray()
    }

    // ---- 生成（调用后端 AI 接口） ----
    private fun startGenerate() {
        // Checks both photos and the local daily count, locks the button, then runs the network
        // call off the main thread; every exit path sends UI changes back through `runOnUiThread`.
        if (!jpegs.containsKey("mom") || !jpegs.containsKey("dad")) { toast("请先上传宝妈和宝爸的照片"); return }
        // 本地每日次数限制（服务端返回 429 配额用完时会同步到本地）。
        if (localGenCount() >= dailyLimit) { toast("今天已达到生成图片上限"); return }

        // Both the flag and the disabled button are undone by `showResults` on success or by
        // `resetGenerate` on any failure.
        generating = true; genBtn.isEnabled = false; genBtn.alpha = 0.5f
        progressBox.visibility = View.VISIBLE; resultBox.visibility = View.GONE

        Thread {
            try {
                // The non-null assertions hold because both keys were checked at the top of this
                // method.
                val m = jpegs["mom"]!!; val d = jpegs["dad"]!!
                val (status, body) = apiBabyPreview(m, d)
                // A body that is not JSON, such as the empty string returned when an error
                // response has no body, throws here and lands in the catch below.
                val json = JSONObject(body)
                // A 200 response missing either image field is treated as an error, so
                // `showGenerateError` gets status 200 and shows the server's `error` text or the
                // generic HTTP message.
                if (status == 200 && json.optString("son").isNotEmpty() && json.optString("daughter").isNotEmpty()) {
                    val son = decodeResultImage(json, "son")
                    val daughter = decodeResultImage(json, "daughter")
                    // The daily count goes up only after both images decode, so failed or partial
                    // responses don't use up a try.
                    bumpLocalGen()
                    runOnUiThread { showResults(son, daughter) }
                } else {
                    runOnUiThread { showGenerateError(status, json) }
                }
            } catch (e: Exception) {
                // Network errors, JSON errors and image decode errors all end here with the
                // message text and the button unlocked again.
                runOnUiThread { toast("生成失败：${e.message ?: "网络异常"}"); resetGenerate() }
            }
        }.start()
    }

    // 解码后端返回的 base64 成图；缺字段抛异常走外层统一错误提示。
    private fun decodeResultImage(json: JSONObject, key: String): Bitmap {
        // `getString` throws when the field is missing, and invalid Base64 throws an
        // IllegalArgumentException; both reach the catch in `startGenerate`.
        val bytes = Base64.decode(json.getString(key), Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IllegalStateException("成图解码失败")
    }

    // 后端非 200 的统一错误文案与配额同步。
    private fun showGenerateError(status: Int, json: JSONObject) {
        when (status) {
            429 -> {
                // Only a 429 with code QUOTA_EXCEEDED fills the local counter; any other 429 just
                // shows the message.
                if (json.optString("code") == "QUOTA_EXCEEDED") syncLocalQuotaFull()
                toast(json.optString("error", "今天已达到生成图片上限"))
            }
            413 -> toast(json.optString("error", "照片过大，请压缩后重试"))
            // A 404 always shows fixed text, without using any server message.
            404 -> toast("服务暂未上线，请稍后再试")
            else -> toast(json.optString("error", "生成失败（HTTP $status），请稍后再试"))
        }
        resetGenerate()
    }

    private fun showResults(son: Bitmap, daughter: Bitmap) {
        results["son"] = son; results["daughter"] = daughter
        resultViews["son"]?.setImageBitmap(son); resultViews["daughter"]?.setImageBitmap(daughter)
        resultBox.visibility = View.VISIBLE
        progressBox.visibility = View.GONE
        generating = false; genBtn.isEnabled = true; genBtn.alpha = 1f; genBtn.text = "再生成一次"
        // Posted so the scroll runs after the newly visible `resultBox` has been laid out and its
        // `top` is current.
        scrollRef.post { scrollRef.smoothScrollTo(0, resultBox.top) }
    }

    /**
     * Unlike `showResults`, this keeps the button label and the earlier results as they were.
     */
    private fun resetGenerate() {
        generating = false; genBtn.isEnabled = true; genBtn.alpha = 1f; progressBox.visibility = View.GONE
    }

    // ---- 保存到相册（API 29+ 走 MediaStore，更低版本写公共图片目录） ----
    private fun saveToGallery(bmp: Bitmap, kind: String) {
        // Below API 29 a direct file write needs WRITE_EXTERNAL_STORAGE; on 29 and above,
        // inserting through MediaStore needs no permission, so the check is skipped.
        if (Build.VERSION.SDK_INT < 29 && !hasPerm(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // 没有写相册权限：先向用户说明用途再申请；允许后再点一次即可保存。
            requestPermsWithPurpose(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 102,
                "存储权限使用说明",
                "保存宝宝长相成图到相册需要写入存储权限（WRITE_EXTERNAL_STORAGE）。\n\n图片仅保存到您相册的「宝宝电台」目录，不会读取您相册中的其他照片；拒绝授权仅无法保存图片。")
            // This save attempt ends here; the callback in this class does not resume it.
            toast("已申请相册权限，请再点一次保存")
            return
        }
        try {
            // The millisecond timestamp keeps repeated saves of the same kind from overwriting
            // each other.
            val name = "baby_face_${kind}_${System.currentTimeMillis()}.jpg"
            if (Build.VERSION.SDK_INT >= 29) {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/宝宝电台")
                    // IS_PENDING 1 keeps the entry hidden from other apps until the bytes are
                    // written; it is cleared to 0 after the write.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                val uri = contentResolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
                    ?: throw IllegalStateException("相册插入记录失败")
                val out = contentResolver.openOutputStream(uri) ?: throw IllegalStateException("相册写入流不可用")
                out.use { if (!bmp.compress(Bitmap.CompressFormat.JPEG, 95, it)) throw IllegalStateException("图片编码写入失败") }
                // The values are cleared so the update changes only the pending flag.
                values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0)
                contentResolver.update(uri, values, null, null)
            } else {
                // This path writes into the public Pictures directory under the same folder name
                // that the MediaStore path uses as its relative path.
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "宝宝电台")
                dir.mkdirs()
                val file = File(dir, name)
                file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
                // 主动通知媒体库扫描新文件，让系统相册能看到。
                MediaScannerConnection.scanFile(this, arrayOf(file.absolutePath), arrayOf("image/jpeg"), null)
            }
            toast("已保存到相册「宝宝电台」")
        } catch (e: Exception) {
            toast("保存失败：${e.message}")
        }
    }

    // ---- 每日配额本地记录（服务端返回 429 配额用完时本地顶满） ----
    private fun quotaPrefs() = getSharedPreferences("bbface_quota", Context.MODE_PRIVATE)
    /**
     * The date is taken in the Asia/Shanghai time zone, so the daily count resets at that zone's
     * midnight whatever the device time zone is.
     */
    private fun todayKey(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }.format(Date())
    /**
     * A stored date that is not today means a new day, so the count is treated as 0 without
     * writing anything.
     */
    private fun localGenCount(): Int {
        val prefs = quotaPrefs()
        return if (prefs.getString("date", "") == todayKey()) prefs.getInt("count", 0) else 0
    }
    private fun bumpLocalGen() {
        val prefs = quotaPrefs()
        // On a new day the count restarts at 1 instead of adding to yesterday's value.
        val next = if (prefs.getString("date", "") == todayKey()) prefs.getInt("count", 0) + 1 else 1
        prefs.edit().putString("date", todayKey()).putInt("count", next).apply()
    }
    private fun syncLocalQuotaFull() {
        quotaPrefs().edit().putString("date", todayKey()).putInt("count", dailyLimit).apply()
    }

    // ---- 手写 multipart 调 /api/v1/baby/preview ----
    // mom/dad 两张照片各自走独立 part。
    private fun apiBabyPreview(momJpeg: ByteArray, dadJpeg: ByteArray): Pair<Int, String> {
        // Boundary is "BBFACE" plus the current time in milliseconds; the same string is used in
        // the parts, the closing line and the Content-Type header.
        val boundary = "BBFACE" + System.currentTimeMillis()
        val nl = "\r\n"
        // Each part is the boundary line, a Content-Disposition header with field name and
        // filename, a Content-Type header, a blank line, the raw JPEG bytes and a trailing CRLF.
        fun part(field: String, filename: String, jpeg: ByteArray): ByteArray {
            val sb = StringBuilder()
            sb.append("--").append(boundary).append(nl)
            sb.append("Content-Disposition: form-data; name=\"").append(field).append("\"; filename=\"").append(filename).append("\"").append(nl)
            sb.append("Content-Type: image/jpeg").append(nl).append(nl)
            return sb.toString().toByteArray(Charsets.UTF_8) + jpeg + nl.toByteArray(Charsets.UTF_8)
        }
        // The closing delimiter is the boundary with two trailing dashes, following the
        // multipart/form-data format.
        val body = part("mom", "mom.jpg", momJpeg) + part("dad", "dad.jpg", dadJpeg) +
            ("--" + boundary + "--" + nl).toByteArray(Charsets.UTF_8)

        // The base URL can be overridden with the `babyradio.babyface` system property; otherwise
        // the built-in default is used.
        val conn = (URL((System.getProperty("babyradio.babyface") ?: "https://api.babyface.example") + "/api/v1/baby/preview").openConnection() as HttpURLConnection).apply {
            // The 180-second read timeout leaves room for slow server-side generation; connecting
            // gets 15 seconds.
            connectTimeout = 15000; readTimeout = 180000
            requestMethod = "POST"; doOutput = true
            // Fixed-length mode sends the exact byte count as Content-Length and streams the body
            // without buffering, so exactly `body.size` bytes must be written.
            setFixedLengthStreamingMode(body.size)
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        return try {
            conn.outputStream.use { it.write(body) }
            val status = conn.responseCode
            // Non-2xx responses are read from `errorStream`, so the caller can still parse the
            // JSON error body; a null stream gives an empty string.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            status to (stream?.bufferedReader(Charsets.UTF_8)?.readText() ?: "")
        } finally { conn.disconnect() }
    }
}
