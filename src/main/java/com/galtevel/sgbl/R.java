package com.galtevel.sgbl;

public final class R {
	private R() {}
	public static final class drawable {
		private drawable() {}
	    public static int bl_close_button = 2131099648;
	    
	    public static int bl_startup_bg = 2131099652;
	}
	
	public static final class layout {
		private layout() {}
	    public static int bl_startup_activity = 2131296257;
	    
	    public static int bl_vvp4_activity = 2131296258;
	    
	}
	
	public static final class id {
		private id() {}
		public static int processText = 2131165294;
		
		public static int closeBtn = 2131165244;
		
		public static int jz_video = 2131165271;
		
		public static int imageView = 2131165268;
	}
	
	public static final class string {
		private string() {}
		public static int app_name = 2131427329;
		public static int alert_dialog_title = 2131427328; 
		public static int on_back_pressed = 2131427374;
	}
	
	public static final class mipmap {
		private mipmap() {}
		public static int ic_launcher = 2131361792;
	}
}
