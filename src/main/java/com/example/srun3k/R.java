package com.example.srun3k;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int background1=0x7f040000;
        public static final int background2=0x7f040001;
        public static final int background3=0x7f040002;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int home=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int ongoing=0x7f020002;
    }
    public static final class id {
        public static final int action_settings=0x7f09000f;
        public static final int but1=0x7f09000a;
        public static final int but2=0x7f09000c;
        public static final int but3=0x7f09000b;
        public static final int cb1=0x7f090007;
        public static final int cb2=0x7f090008;
        public static final int cb3=0x7f090009;
        public static final int et1=0x7f090002;
        public static final int et2=0x7f090004;
        public static final int et3=0x7f090006;
        public static final int relLayout=0x7f090000;
        public static final int t1=0x7f090001;
        public static final int t2=0x7f090003;
        public static final int t3=0x7f090005;
        public static final int tv=0x7f09000e;
        public static final int webview=0x7f09000d;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class string {
        public static final int account=0x7f060003;
        public static final int action_settings=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int auth_server_ip=0x7f060002;
        public static final int check1=0x7f060009;
        public static final int check2=0x7f06000a;
        public static final int check3=0x7f06000b;
        public static final int exit=0x7f06000c;
        public static final int login=0x7f060008;
        public static final int main_ip=0x7f060005;
        public static final int off=0x7f060007;
        public static final int on=0x7f060006;
        public static final int password=0x7f060004;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
}
