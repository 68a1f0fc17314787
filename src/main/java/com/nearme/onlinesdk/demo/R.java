package com.nearme.onlinesdk.demo;

public final class R {
	public static final class drawable {
		public static final int ic_launcher = 2130837504;
	}

	public static final class id {
		public static final int exit_btn = 2131296260;
		public static final int game_id = 2131296261;
		public static final int grade = 2131296264;
		public static final int role = 2131296263;
		public static final int send_custom_role_info = 2131296259;
		public static final int service = 2131296262;
		public static final int test_Login_activity = 2131296256;
		public static final int test_getuserinfo_by_cp_client = 2131296258;
		public static final int test_pay = 2131296257;
	}

	public static final class layout {
		public static final int activity_demo = 2130903040;
		public static final int insert_custom_role_info = 2130903041;
	}

	public static final class string {
		public static final int app_name = 2131165185;
	}

	public static final class style {
		public static final int Theme_Dialog_Custom = 2131230735;
	}
}
