package my.lan.zooty.upwithphp;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int config_button=0x7f060000;
        public static final int msg_area=0x7f060001;
        public static final int profile_list=0x7f060002;
    }
    public static final class layout {
        public static final int list_profiles=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int config_button_text=0x7f050001;
        public static final int downcase_name_checkbox_key=0x7f05000c;
        public static final int downcase_name_checkbox_summary=0x7f05000a;
        public static final int downcase_name_checkbox_title=0x7f05000b;
        public static final int form_data_default=0x7f050018;
        public static final int form_data_edit_key=0x7f05001a;
        public static final int form_data_edit_title=0x7f050019;
        public static final int msg_bad_upload_url=0x7f050012;
        public static final int msg_footer=0x7f05000e;
        public static final int msg_header=0x7f05000d;
        public static final int msg_interrupted=0x7f050017;
        public static final int msg_io_err=0x7f050015;
        public static final int msg_keep_case=0x7f050010;
        public static final int msg_no_file=0x7f050013;
        public static final int msg_no_host=0x7f05000f;
        public static final int msg_no_open=0x7f050014;
        public static final int msg_upload_to=0x7f050011;
        public static final int msg_uploading=0x7f050016;
        public static final int profile_name_default_value=0x7f050005;
        public static final int profile_name_edit_key=0x7f050006;
        public static final int profile_name_edit_summary=0x7f050003;
        public static final int profile_name_edit_title=0x7f050004;
        public static final int upload_host_category=0x7f050002;
        public static final int upload_host_edit_key=0x7f050009;
        public static final int upload_host_edit_summary=0x7f050007;
        public static final int upload_host_edit_title=0x7f050008;
    }
    public static final class xml {
        public static final int prefs=0x7f040000;
    }
}
