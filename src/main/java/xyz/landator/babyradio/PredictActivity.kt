package xyz.landator.babyradio

/** 托管 assets/predict.html 的 H5 宿主页,通过 PredictBridge 打开 BabyFaceActivity。 */
class PredictActivity : H5Activity() {
    override val h5Asset = "predict.html"
    /**
     * The ARGB literal exceeds Int range, so toInt() is needed.
     */
    override val bodyBg = 0xFFEEE7E2.toInt()
    override val backTopDp = 70

    /**
     * One bridge per activity. jsBridge always returns this instance.
     */
    private val bridge = PredictBridge(this)
    override val jsBridge: Any get() = bridge
}
