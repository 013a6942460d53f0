/*
 * Shared constant text and lookup tables for the UI: the privacy statement, scene and relation
 * choices, quick tags, hex colours, recording topic prompts and avatar keys. Relations and avatar
 * keys are linked both ways through RELATION_AVATAR and AVATAR_RELATION, and AVATAR_RES resolves a
 * key to a drawable name.
 */
package xyz.landator.babyradio

// ===================== 内容数据 =====================
/** 隐私要点：设置页的「数据与隐私」与首次启动的隐私确认共用 */
val PRIVACY_POINTS = """
    1、所有录音默认只保存在本地，不上传。
    2、仅主动分享时该条声音临时上传，最长 72 小时自动删除，接收成功或到期即删除，可随时撤回。
    3、剪贴板仅在本地检查是否符合分享口令格式，内容不上传、不保存。
    4、不读取、不上传相册照片，不收集人脸等生物识别信息，不收集设备标识符（Android ID、IMEI 等）。
    5、服务器仅记录匿名 IP 访问频率用于防滥用，30 天后自动删除，不与身份关联。
    6、敏感权限（麦克风/通知）申请前都会弹窗说明用途，需您确认后才发起系统授权。
    7、不注册不登录，不收集手机号、位置、通讯录等个人信息。
""".trimIndent()

val SCENES = listOf("打招呼", "讲故事", "唱歌", "聊天", "其他")

val RELATIONS = listOf("妈妈", "爸爸", "爷爷", "奶奶", "外公", "外婆", "其他")

/**
 * Colours are "#RRGGBB" strings. Besides every RELATIONS entry, 姥爷 and 姥姥 also have colours,
 * sharing those of 外公 and 外婆.
 */
val RELATION_COLOR = mapOf(
    "妈妈" to "#FF8A7A", "爸爸" to "#7FB5E8", "爷爷" to "#E8A87F", "奶奶" to "#F5B971",
    "外公" to "#A8C97F", "外婆" to "#F49AC1", "姥爷" to "#A8C97F", "姥姥" to "#F49AC1", "其他" to "#B79FE0"
)

val QUICK_TAGS = listOf("第一次", "宝宝喜欢", "睡前听")

val COLORS = listOf("#FF8A7A", "#F5B971", "#8FD3B6", "#7FB5E8", "#B79FE0", "#F49AC1", "#A8C97F", "#E8A87F")

/**
 * Plain prompt sentences. Some end in "……" so the speaker can fill in the rest.
 */
val TOPICS = listOf(
"宝宝早上好呀，今天也要一起加油哦",
"宝宝今天动了没有？爸爸/妈妈想你了",
"给你数数：一、二、三、四、五……",
"宝宝，今天外面的天气是……",
"宝宝今天踢到妈妈了吗？轻一点哦",
"今天吃了什么好吃的，说给你听",
"宝宝你好呀，我是爸爸",
"宝宝，今天爸爸上班路上想你了",
"等你出来，爸爸带你去看大海",
"宝宝乖，爸爸给你唱首歌好不好",
"晚安，宝宝，我们一起做个好梦",
"今天发生了什么开心的事，讲给你听",
"数一数你的小手指，五个哦",
"宝宝，我们聊聊你喜欢的名字好不好",
"给你讲一个《小蝌蚪找妈妈》的故事",
"月亮出来了，宝宝睡觉觉",
"宝宝慢慢长大，别着急哦",
"今天妈妈散步走了两千步呢",
"你好呀，小家伙，欢迎来到我们家",
"给你唱一首《小星星》",
"宝宝，外公外婆都很期待见到你",
"今天宝宝乖不乖呀？",
"等你出生，家里给你准备了小床哦",
"宝宝，你的小名想好了，叫……",
"跟宝宝说说今天的日期和星期几",
"轻轻拍拍肚子，跟宝宝打个招呼",
"给你哼一段摇篮曲",
"宝宝，全家人都在等你",
"说一件今天最想感谢的事",
"宝宝，妈妈今天很爱很爱你",
"宝宝，你听，这是奶奶的声音",
"今天有什么好玩的事，等等讲给你听",
"宝宝在打嗝吗？咕嘟咕嘟的",
"我们拉个钩，出生那天准时见面",
"宝宝，猜猜我是谁？",
"跟宝宝念一首古诗：床前明月光",
"今天的心情是晴天，传递给你",
"宝宝晚安，做个甜甜的梦")

/**
 * Each of these ten keys has an entry in both AVATAR_RES and AVATAR_RELATION.
 */
val AVATARS = listOf("mom", "dad", "ye", "nai", "wg", "wp", "dog", "cat", "star", "moon")

// 头像 key → drawable 资源名（旧 key 映射到现有资源）
val AVATAR_RES = mapOf(
    "mom" to "av_mom", "dad" to "av_dad", "ye" to "av_ye", "nai" to "av_nai",
    "wg" to "av_wg", "wp" to "av_wp", "dog" to "av_dog", "cat" to "av_cat",
    "star" to "av_star", "moon" to "av_moon", "bunny" to "av_cat", "bear" to "av_star",
    "starp" to "av_star", "gpa" to "av_ye", "gma" to "av_nai"
)

/**
 * 姥爷/姥姥 share 外公/外婆's avatars, so a round trip through AVATAR_RELATION turns 姥爷 into 外公.
 */
val RELATION_AVATAR = mapOf(
    "妈妈" to "mom", "爸爸" to "dad", "爷爷" to "ye", "奶奶" to "nai",
    "外公" to "wg", "外婆" to "wp", "姥爷" to "wg", "姥姥" to "wp", "其他" to "star"
)

/**
 * dog, cat, star and moon all map back to 其他. The keys that only appear in AVATAR_RES have no
 * relation here.
 */
val AVATAR_RELATION = mapOf(
    "mom" to "妈妈", "dad" to "爸爸", "ye" to "爷爷", "nai" to "奶奶",
    "wg" to "外公", "wp" to "外婆", "dog" to "其他", "cat" to "其他",
    "star" to "其他", "moon" to "其他"
)
