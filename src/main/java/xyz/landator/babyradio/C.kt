/*
 * Shared palette of color ints used by the UI builders, including dark block colors for the night
 * section.
 */
package xyz.landator.babyradio

/** 暖色主题：珊瑚 × 浅粉底 × 白卡，深色块用于夜场。
 *  旧引用 PRIMARY/DEEP/PINKBG/CARD/DARK 为别名，映射到对应的新色。 */
object C {
    // 主色 珊瑚
    val CORAL       = 0xFFFF7A66.toInt()
    val CORAL_SOFT  = 0xFFFFEDE9.toInt()  // 浅珊瑚

    // 背景/容器/文字
    val BG          = 0xFFFFF9F4.toInt()  // App 顶层背景
    val SURFACE     = 0xFFFFFFFF.toInt()  // 白
    val BLUSH       = 0xFFF6EFEA.toInt()
    val INK         = 0xFF2B2320.toInt()  // 正文深字
    val MUT         = 0xFFA3938C.toInt()  // 小字 / 次要文字
    val LINE        = 0xFFF0E6E0.toInt()

    // 深色块（夜场）
    val NIGHT       = 0xFF1E1B2E.toInt()
    val NIGHT_CARD  = 0xFF2A2542.toInt()
    val NIGHT_MUT   = 0xFFB4B2C9.toInt()

    // 语义 + 兼容别名
    val RED         = 0xFFE45B4D.toInt()
    /**
     * Old names are getters that forward to the new constants, so an old name and its new name
     * always give the same value.
     */
    val PRIMARY: Int get() = CORAL        // 旧名
    val DEEP: Int get() = CORAL
    val PINKBG: Int get() = CORAL_SOFT    // 旧名
    val CARD: Int get() = SURFACE
    val DARK: Int get() = NIGHT
}
