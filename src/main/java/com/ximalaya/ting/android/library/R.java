package com.ximalaya.ting.android.library;

public final class R {
	public static final class style {
        public static final int AppBaseTheme = 0x7f080000;
        public static final int AppTheme = 0x7f080001;
    }
	public static final class string {
        /** Application's name */
        public static final int app_name = 0x7f070000;
    }
	public static final class layout {
        public static final int notification_item = 0x7f03005f;
    }
	public static final class id {
		public static final int notificationTitle = 0x7f09010b;
        public static final int notificationImage = 0x7f09010a;
        public static final int notificationPercent = 0x7f09010c;
        public static final int notificationProgress = 0x7f09010d;
	}
	public static final class drawable {
		 public static final int ic_launcher = 0x7f02011c;
		 
		 //以下是本库中的资源引用备份
		 public static final int ting = 0x7f020269;
		 public static final int btn_pressed = 0x7f0200ac;
		 public static final int btn_unpressed = 0x7f0200b3;
		 public static final int mask = 0x7f02013e;
		 public static final int frame = 0x7f0200fe;
		 public static final int bottom = 0x7f0200a9;
	}
	public static final class color {
        public static final int orange = 0x7f060000;
    }
}
