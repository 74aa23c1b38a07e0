package io.dcloud.feature.share.sina;

public final class R {
	private R() { }
	public static final class drawable {
		private drawable() { }
		public static int retry_btn_default = 0x7f0600de;
		public static int retry_btn_press = 0x7f0600df;
		public static int retry_btn_selector = 0x7f0600e0;
		public static int weibosdk_common_shadow_top = 0x7f06012e;
		public static int weibosdk_empty_failed = 0x7f06012f;
	}
	public static final class string {
		private string() { }
		public static int dcloud_feature_share_sina_error_web_image_morethan_128KB = 0x7f0e00e9;
		public static int dcloud_feature_share_sina_error_web_image_multi = 0x7f0e00ea;
		public static int dcloud_feature_share_sina_plugin_des = 0x7f0e00eb;
		public static int dcloud_feature_share_sina_plugin_name = 0x7f0e00ec;
		public static int dcloud_feature_share_sina_type_param_error = 0x7f0e00ed;
		public static int dcloud_feature_share_sina_web_title = 0x7f0e00ee;
		public static int dcloud_feature_share_sina_x86_not_support = 0x7f0e00ef;
	}
}
