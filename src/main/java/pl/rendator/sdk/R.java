package pl.rendator.sdk;

public final class R {
	private R() {
		// no instances
	}

	public static final class drawable {
		private drawable() {
			// no instances
		}

		public static final int ic_launcher = 0x7f08009f;
		public static final int ic_notification = 0x7f0800a4;
	}

	public static final class string {
		private string() {
			// no instances
		}

		public static final int google_analytics_id = 0x7f0e007e;
		public static final int gsm_service_connected = 0x7f0e0083;
		public static final int gsm_service_disconnected = 0x7f0e0084;
		public static final int gsm_service_exiting = 0x7f0e0085;
		public static final int gsm_service_high_accuracy = 0x7f0e0086;
		public static final int gsm_service_label = 0x7f0e0087;
		public static final int gsm_service_low_power = 0x7f0e0088;
		public static final int gsm_service_permission_error = 0x7f0e0089;
		public static final int gsm_service_started = 0x7f0e008a;
		public static final int gsm_service_starter_label = 0x7f0e008b;
		public static final int gsm_service_stopped = 0x7f0e008c;
		public static final int open_usage_permission_problem = 0x7f0e00f1;
		public static final int parse_app_id = 0x7f0e00f2;
		public static final int parse_client_key = 0x7f0e00f3;
		public static final int permission_usage_description = 0x7f0e00f9;
		public static final int ranking_all_operators = 0x7f0e010f;
		public static final int report_category_blocked_outgoing_call = 0x7f0e0113;
		public static final int report_category_dropped_call = 0x7f0e0114;
		public static final int report_category_no_service = 0x7f0e0115;
		public static final int report_category_other = 0x7f0e0116;
		public static final int report_category_poor_voice_quality = 0x7f0e0117;
		public static final int report_category_slow_data_transfer = 0x7f0e0118;
		public static final int report_category_weak_signal = 0x7f0e0119;
		public static final int report_place_bus = 0x7f0e011a;
		public static final int report_place_car = 0x7f0e011b;
		public static final int report_place_indoors = 0x7f0e011c;
		public static final int report_place_other = 0x7f0e011d;
		public static final int report_place_outdoors = 0x7f0e011e;
		public static final int report_place_train = 0x7f0e0120;

		final public static int profile_login_button_label = 0x7f0e0108;
		final public static int profile_logo_content_description = 0x7f0e0109;
		final public static int profile_logout_button_label = 0x7f0e010a;
		final public static int profile_title_logged_in = 0x7f0e010b;
		final public static int profile_title_logged_out = 0x7f0e010c;

		public static final int report_address_refresh = 0x7f0e0112;
		public static final int report_place_select = 0x7f0e011f;
	}
}
