// Stand-in for the navigation SDK's resource class, which can't be had here; its resources are
// in stubs/android/res at these ids.
package com.baidu.navisdk;

public final class R {
	public static final class drawable {
		public static final int nsdk_drawable_rg_bg_space_search_catalog_prj_pressed_night = 0x7f02011d;
		public static final int nsdk_drawable_rg_bg_zoomin_prj_left_normal = 0x7f02011e;
		public static final int nsdk_drawable_rg_bg_zoomin_prj_left_pressed = 0x7f02011f;
		public static final int nsdk_drawable_rg_vector_map_car = 0x7f020120;
	}

	public static final class string {
		public static final int nsdk_string_rg_navi_status_gps_waiting = 0x7f08010e;
		public static final int nsdk_string_common_alert_download = 0x7f08010f;
		public static final int nsdk_string_rg_guidance_in_process = 0x7f080110;
		public static final int nsdk_string_rg_exit_check = 0x7f080111;
	}
}
