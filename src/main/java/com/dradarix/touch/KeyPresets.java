/*
 * Supplies a fixed catalogue of shortcut presets: a list of display names and, in parallel, rows
 * of button entries pairing a label with shortcut text. Callers choose a preset by index, and
 * every accessor passes that index through clamp, so out-of-range values fall back to the first or
 * last preset instead of throwing. Arrays handed out are copies, leaving the static tables
 * unchanged by callers.
 */
package com.dradarix.touch;

public final class KeyPresets {
    /**
     * Only static accessors exist, so no instance is created.
     */
    private KeyPresets() {
    }

    /**
     * Display names whose order fixes each preset's index; the shortcut table must have one row
     * per name in the same order, because clamp bounds lookups in both tables by this array's
     * length. The 18 names give indices 0 to 17.
     */
    private static final String[] NAMES = {
            "通用", "Photoshop", "Blender", "达芬奇", "Premiere", "Lightroom", "Illustrator",
            "Figma", "VS Code", "Word 办公", "Excel 表格", "浏览器", "播放器", "OBS", "AutoCAD",
            "剪映", "终端", "WASD 游戏"
    };

    // Each entry is "label|shortcut", one row per preset in NAMES order.
    private static final String[][] ITEMS = {
            {"撤销|Ctrl+Z", "重做|Ctrl+Y", "复制|Ctrl+C", "粘贴|Ctrl+V", "剪切|Ctrl+X", "保存|Ctrl+S", "全选|Ctrl+A", "查找|Ctrl+F", "回车|Enter", "退出|Esc", "Tab|Tab", "删除|Delete"},
            {"移动|V", "选框|M", "套索|L", "魔棒|W", "裁剪|C", "画笔|B", "橡皮|E", "文字|T", "吸管|I", "抓手|H", "撤销|Ctrl+Z", "自由变换|Ctrl+T", "反选|Ctrl+Shift+I", "取消选区|Ctrl+D", "笔刷缩小|[", "笔刷放大|]", "另存为|Ctrl+Shift+S", "放大|Ctrl++"},
            {"移动|G", "旋转|R", "缩放|S", "删除|X", "复制|Shift+D", "编辑模式|Tab", "添加|Shift+A", "侧栏|N", "搜索|F3", "线框|Z", "全选|A", "取消|Esc", "确认|Enter", "保存|Ctrl+S", "撤销|Ctrl+Z", "渲染|F12", "视图|Num0", "挤出|E"},
            {"播放|L", "暂停|K", "倒放|J", "入点|I", "出点|O", "切分|Ctrl+B", "撤销|Ctrl+Z", "放大|+", "缩小|-", "时间线|Ctrl+Shift+A", "调色页|C", "剪辑页|E", "删除|Delete", "全屏|Ctrl+F", "保存|Ctrl+S", "标记|M"},
            {"播放|Space", "入点|I", "出点|O", "切分|Ctrl+K", "选择|V", "剃刀|C", "撤销|Ctrl+Z", "波纹删除|Shift+Delete", "导出|Ctrl+M", "保存|Ctrl+S", "吸附|S", "放大|+", "缩小|-", "标记|M", "左一帧|Left", "右一帧|Right"},
            {"图库|G", "修改照片|D", "放大|E", "对比|Tab", "评级 1|1", "评级 2|2", "评级 3|3", "旗标|P", "拒绝|X", "撤销|Ctrl+Z", "导出|Ctrl+Shift+E", "导入|Ctrl+Shift+I", "全屏|F", "左右对比|Y", "重置|Ctrl+Shift+R"},
            {"选择|V", "直接选择|A", "钢笔|P", "文字|T", "矩形|M", "椭圆|L", "画笔|B", "缩放|S", "旋转|R", "抓手|H", "编组|Ctrl+G", "取消编组|Ctrl+Shift+G", "撤销|Ctrl+Z", "保存|Ctrl+S", "轮廓|Ctrl+Y"},
            {"移动|V", "画框|F", "矩形|R", "椭圆|O", "钢笔|P", "文字|T", "手形|H", "缩放|K", "撤销|Ctrl+Z", "复制|Ctrl+D", "编组|Ctrl+G", "对齐|Ctrl+Shift+A", "评论|C", "播放|Space", "查找|Ctrl+F"},
            {"命令面板|Ctrl+Shift+P", "快速打开|Ctrl+P", "保存|Ctrl+S", "终端|Ctrl+`", "查找|Ctrl+F", "替换|Ctrl+H", "注释|Ctrl+/", "格式化|Shift+Alt+F", "跳到行|Ctrl+G", "定义|F12", "多光标|Ctrl+D", "侧栏|Ctrl+B", "撤销|Ctrl+Z", "运行|F5", "关闭|Ctrl+W", "全选|Ctrl+A"},
            {"粗体|Ctrl+B", "斜体|Ctrl+I", "下划线|Ctrl+U", "复制|Ctrl+C", "粘贴|Ctrl+V", "撤销|Ctrl+Z", "保存|Ctrl+S", "查找|Ctrl+F", "替换|Ctrl+H", "全选|Ctrl+A", "打印|Ctrl+P", "居中|Ctrl+E", "左对齐|Ctrl+L", "回车|Enter", "缩进|Tab"},
            {"编辑|F2", "复制|Ctrl+C", "粘贴|Ctrl+V", "撤销|Ctrl+Z", "保存|Ctrl+S", "查找|Ctrl+F", "定位|Ctrl+G", "插入行|Ctrl++", "向下填充|Ctrl+D", "自动求和|Alt+=", "筛选|Ctrl+Shift+L", "新建表|Ctrl+N", "回车|Enter", "Tab|Tab"},
            {"新标签|Ctrl+T", "关闭标签|Ctrl+W", "刷新|F5", "地址栏|Ctrl+L", "后退|Alt+Left", "前进|Alt+Right", "查找|Ctrl+F", "书签|Ctrl+D", "开发者|F12", "缩放+|Ctrl++", "缩放-|Ctrl+-", "恢复 100%|Ctrl+0", "下载|Ctrl+J", "无痕|Ctrl+Shift+N", "下一标签|Ctrl+Tab", "全屏|F11"},
            {"播放暂停|Space", "快退|Left", "快进|Right", "音量+|Up", "音量-|Down", "静音|M", "全屏|F", "退出|Esc", "字幕|V", "下一集|N", "上一集|P", "倍速|Ctrl+Right", "截图|Ctrl+S", "列表|L"},
            {"开始录制|Ctrl+R", "开始直播|Ctrl+T", "场景 1|Ctrl+F1", "场景 2|Ctrl+F2", "场景 3|Ctrl+F3", "静音源|Ctrl+M", "撤销|Ctrl+Z", "设置|Ctrl+P", "全屏预览|F11", "截图|F12"},
            {"直线|L", "圆|C", "矩形|REC", "移动|M", "复制|CO", "删除|E", "旋转|RO", "缩放|SC", "撤销|Ctrl+Z", "保存|Ctrl+S", "正交|F8", "捕捉|F3", "确认|Enter", "取消|Esc", "平移|P"},
            {"播放|Space", "分割|Ctrl+B", "撤销|Ctrl+Z", "重做|Ctrl+Shift+Z", "删除|Delete", "复制|Ctrl+C", "粘贴|Ctrl+V", "保存|Ctrl+S", "导出|Ctrl+E", "放大|+", "缩小|-", "上一帧|Left", "下一帧|Right", "文本|T", "全屏|Ctrl+F"},
            {"中断|Ctrl+C", "退出|Ctrl+D", "清屏|Ctrl+L", "搜索历史|Ctrl+R", "暂停|Ctrl+S", "恢复|Ctrl+Q", "到行首|Ctrl+A", "到行尾|Ctrl+E", "上一条|Up", "下一条|Down", "补全|Tab", "回车|Enter", "结束|Ctrl+Z"},
            {"前进|W", "左移|A", "后退|S", "右移|D", "跳跃|Space", "疾跑|Shift", "交互|E", "蹲下|Ctrl", "地图|M", "背包|I", "菜单|Esc", "攻击|F", "切武器|Q", "任务|Tab", "回车|Enter"}
    };

    /**
     * Also one past the highest index clamp can return.
     */
    public static int count() {
        return NAMES.length;
    }

    /**
     * A copy, so a caller editing or reordering the array cannot change later lookups.
     */
    public static String[] names() {
        return NAMES.clone();
    }

    /**
     * Never throws for a bad index because clamp maps it into range first.
     */
    public static String name(int index) {
        return NAMES[clamp(index)];
    }

    /**
     * Copies the selected row; the strings inside are shared, which is harmless since they are
     * immutable. Rows differ in length, from 10 to 18 entries.
     */
    public static String[] items(int index) {
        return ITEMS[clamp(index)].clone();
    }

    /**
     * Keeps an index within 0 to count() - 1: -3 becomes 0, 25 becomes 17, and 5 stays 5.
     */
    public static int clamp(int index) {
        if (index < 0) return 0;
        if (index >= NAMES.length) return NAMES.length - 1;
        return index;
    }
}
