package com.galrelin.elder;

/**
 * 应用资源引用
 * R
 *
 */
public final class R {

    /**
     * 应用字符串资源
     * string
     *
     */
    public static final class string {

        /** 应用名称资源 */
        public static int app_name = 2131558428;
        /** 取消文本 */
        public static int cancel = 2131558436;
        /** 确认文本 */
        public static int confirm = 2131558457;
        /** 家庭首页文本 */
        public static int family_home = 2131558461;
        /** 定位通知通道 ID */
        public static int loc_notif_channel_id = 2131558464;
        /** 定位通知通道名称 */
        public static int loc_notif_channel_name = 2131558465;
        /** 定位通知正文 */
        public static int loc_notif_text = 2131558466;
        /** 定位通知标题 */
        public static int loc_notif_title = 2131558467;
        /** 登录文本 */
        public static int login = 2131558468;
        /** 用药提醒通道 ID */
        public static int med_notif_channel_id = 2131558526;
        /** 用药提醒通道名称 */
        public static int med_notif_channel_name = 2131558527;
        /** 首页导航文本 */
        public static int nav_home = 2131558528;
        /** 当前用药文本 */
        public static int now_drug = 2131558531;
        /** 手机号文本 */
        public static int phone = 2131558532;
        /** 验证码文本 */
        public static int sms_code = 2131558537;
        /** SOS 按钮文本 */
        public static int sos_button = 2131558538;
        /** SOS 确认提示 */
        public static int sos_confirm = 2131558539;
        /** SOS 通知通道 ID */
        public static int sos_notif_channel_id = 2131558540;
        /** SOS 通知通道名称 */
        public static int sos_notif_channel_name = 2131558541;
        /** SOS 通知正文 */
        public static int sos_notif_text = 2131558542;
        /** SOS 通知标题 */
        public static int sos_notif_title = 2131558543;

        private string() {
        }
    }

    /**
     * 应用颜色资源
     * color
     *
     */
    public static final class color {

        /** 纯黑色 */
        public static int black = 2131034145;
        /** 正常状态绿色 */
        public static int green_ok = 2131034175;
        /** 启动图标背景色 */
        public static int ic_launcher_background = 2131034178;
        /** 告警红色 */
        public static int red_alert = 2131034201;
        /** 透明色 */
        public static int transparent = 2131034216;
        /** 纯白色 */
        public static int white = 2131034219;

        private color() {
        }
    }

    /**
     * 应用绘制资源
     * drawable
     *
     */
    public static final class drawable {

        /** 启动图标前景资源 */
        public static int ic_launcher_foreground = 2131165298;

        private drawable() {
        }
    }

    /**
     * 应用样式资源
     * style
     *
     */
    public static final class style {

        /** 应用主题 */
        public static int Theme_ElderApp = 2131624207;

        private style() {
        }
    }

    /**
     * 应用启动图标资源
     * mipmap
     *
     */
    public static final class mipmap {

        /** 应用启动图标 */
        public static int ic_launcher = 2131492864;
        /** 应用圆形启动图标 */
        public static int ic_launcher_round = 2131492865;

        private mipmap() {
        }
    }

    private R() {
    }
}
