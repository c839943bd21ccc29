package com.example.eltaxi_driver;

public final class R {
    private R() {}

    public static final class array {
        public static int fuel_types = 2130903040;

        private array() {}
    }

    public static final class color {
        public static int accent_color = 2131099673;
        public static int accept_color = 2131099676;
        public static int background_color = 2131099679;
        public static int background_primary = 2131099684;
        public static int black = 2131099685;
        public static int border_dark = 2131099686;
        public static int border_light = 2131099687;
        public static int border_medium = 2131099688;
        public static int button_primary = 2131099701;
        public static int button_primary_pressed = 2131099702;
        public static int button_secondary = 2131099703;
        public static int button_secondary_pressed = 2131099704;
        public static int dark_background = 2131099722;
        public static int dark_primary = 2131099723;
        public static int dark_surface = 2131099724;
        public static int dark_text_primary = 2131099725;
        public static int dark_text_secondary = 2131099726;
        public static int dialog_border = 2131099765;
        public static int dialog_footer = 2131099766;
        public static int error_color = 2131099771;
        public static int error_dark = 2131099774;
        public static int error_light = 2131099775;
        public static int gradient_end = 2131099778;
        public static int gradient_middle = 2131099779;
        public static int gradient_start = 2131099780;
        public static int ic_launcher_background = 2131099783;
        public static int info_color = 2131099784;
        public static int info_dark = 2131099785;
        public static int info_light = 2131099786;
        public static int loading_accent = 2131099787;
        public static int loading_background = 2131099788;
        public static int loading_text = 2131099789;
        public static int on_background = 2131100446;
        public static int on_primary = 2131100447;
        public static int on_secondary = 2131100448;
        public static int on_surface = 2131100449;
        public static int primary_color = 2131100451;
        public static int primary_color_dark = 2131100452;
        public static int primary_color_light = 2131100453;
        public static int progress_background = 2131100462;
        public static int reject_color = 2131100463;
        public static int ripple_black = 2131100464;
        public static int ripple_primary = 2131100467;
        public static int ripple_secondary = 2131100468;
        public static int ripple_white = 2131100469;
        public static int route_color_1 = 2131100470;
        public static int route_color_2 = 2131100471;
        public static int route_color_3 = 2131100472;
        public static int route_color_4 = 2131100473;
        public static int secondary_color = 2131100474;
        public static int shadow_dark = 2131100479;
        public static int shadow_light = 2131100480;
        public static int shadow_medium = 2131100481;
        public static int status_away = 2131100482;
        public static int status_busy = 2131100483;
        public static int status_offline = 2131100484;
        public static int status_online = 2131100485;
        public static int success_color = 2131100486;
        public static int success_dark = 2131100487;
        public static int success_light = 2131100488;
        public static int surface_color = 2131100489;
        public static int text_primary = 2131100496;
        public static int text_secondary = 2131100497;
        public static int transparent = 2131100500;
        public static int warning_color = 2131100501;
        public static int warning_dark = 2131100502;
        public static int warning_light = 2131100503;
        public static int white = 2131100504;
        public static int white_translucent = 2131100505;

        private color() {}
    }

    public static final class drawable {
        public static int animated_circle = 2131230840;
        public static int animated_circle2 = 2131230841;
        public static int badge_background = 2131230844;
        public static int btntaxionline = 2131230855;
        public static int btntransportstudent = 2131230856;
        public static int car = 2131230857;
        public static int close_button_background = 2131230859;
        public static int dialog_footer_background = 2131230884;
        public static int dialog_header_background = 2131230885;
        public static int edittext_background = 2131230886;
        public static int gradient_background = 2131230889;
        public static int ic_arrow_back = 2131230890;
        public static int ic_car = 2131230899;
        public static int ic_check = 2131230900;
        public static int ic_close = 2131230903;
        public static int ic_error = 2131230904;
        public static int ic_info = 2131230905;
        public static int ic_launcher_background = 2131230907;
        public static int ic_launcher_foreground = 2131230908;
        public static int ic_location_end = 2131230909;
        public static int ic_location_final = 2131230910;
        public static int ic_location_pin = 2131230911;
        public static int ic_location_start = 2131230912;
        public static int ic_money = 2131230920;
        public static int ic_my_location = 2131230925;
        public static int ic_notification = 2131230926;
        public static int ic_offline = 2131230927;
        public static int ic_online = 2131230928;
        public static int ic_past_trips = 2131230929;
        public static int ic_refresh = 2131230930;
        public static int ic_success = 2131230932;
        public static int ic_warning = 2131230933;
        public static int ic_zoom_in = 2131230934;
        public static int ic_zoom_out = 2131230935;
        public static int icon_circle_background = 2131230936;
        public static int iconiran = 2131230937;
        public static int loading_dialog_background = 2131230939;
        public static int location_base = 2131230940;
        public static int location_driver = 2131230941;
        public static int location_end = 2131230942;
        public static int location_start = 2131230943;
        public static int location_stop = 2131230944;
        public static int login_button_background = 2131230945;
        public static int login_card_background = 2131230946;
        public static int logo = 2131230947;
        public static int logoanimat = 2131230948;
        public static int logoshiraz = 2131230949;
        public static int message_dialog_background = 2131230973;
        public static int pm = 2131231034;
        public static int popup_background = 2131231035;
        public static int price_background = 2131231038;
        public static int prof_icon = 2131231039;
        public static int progress_dot = 2131231040;
        public static int pulse_circle = 2131231041;
        public static int road_background = 2131231042;
        public static int serviceschool = 2131231044;
        public static int setting_vector = 2131231045;
        public static int social_button_background = 2131231048;
        public static int soporticon = 2131231049;
        public static int status_background = 2131231050;
        public static int taxionline = 2131231051;
        public static int taxivector = 2131231052;
        public static int transportstudent = 2131231056;
        public static int trip_panel_background = 2131231057;

        private drawable() {}
    }

    public static final class font {
        public static int lalezar = 2131296256;
        public static int nast = 2131296257;
        public static int peydablack = 2131296258;
        public static int peydabold = 2131296259;
        public static int peydaextrabold = 2131296260;
        public static int peydamedium = 2131296261;
        public static int peydaregular = 2131296262;
        public static int vazir = 2131296263;

        private font() {}
    }

    public static final class id {
        public static int accept_button = 2131361808;
        public static int addmojodi = 2131361865;
        public static int address = 2131361866;
        public static int amount_input = 2131361874;
        public static int back = 2131361888;
        public static int bank = 2131361889;
        public static int bimehcod = 2131361896;
        public static int bimehtarikh = 2131361897;
        public static int box_user = 2131361904;
        public static int box_user1 = 2131361905;
        public static int btnSubmit = 2131361911;
        public static int btn_accept = 2131361912;
        public static int btn_back = 2131361913;
        public static int btn_profile = 2131361914;
        public static int btn_refresh = 2131361915;
        public static int btn_reject = 2131361916;
        public static int btnbanki = 2131361917;
        public static int btncar = 2131361918;
        public static int btnkarbary = 2131361919;
        public static int btnpic = 2131361920;
        public static int btnpm = 2131361921;
        public static int btntavaghf = 2131361922;
        public static int btntel = 2131361923;
        public static int button5 = 2131361929;
        public static int buttonContainer = 2131361930;
        public static int button_mali = 2131361932;
        public static int camera_icon = 2131361935;
        public static int cancelButton = 2131361936;
        public static int cancel_trip = 2131361938;
        public static int carIcon = 2131361939;
        public static int carcolor = 2131361940;
        public static int cart_bank = 2131361942;
        public static int cartbanki = 2131361943;
        public static int cartkarbary = 2131361944;
        public static int cartkhodro = 2131361945;
        public static int cartpic = 2131361946;
        public static int checkpardakht = 2131361957;
        public static int chengstep = 2131361958;
        public static int circle1 = 2131361960;
        public static int circle2 = 2131361961;
        public static int city = 2131361963;
        public static int closeButton = 2131361968;
        public static int confirmButton = 2131361972;
        public static int constraintLayout = 2131361975;
        public static int constraintLayout2 = 2131361976;
        public static int constraintLayout5 = 2131361977;
        public static int constraintLayout6 = 2131361978;
        public static int dialogIcon = 2131362005;
        public static int dialogMessage = 2131362006;
        public static int dialogSubtitle = 2131362007;
        public static int dialogTitle = 2131362008;
        public static int divider2 = 2131362017;
        public static int divider3 = 2131362018;
        public static int dot1 = 2131362019;
        public static int dot2 = 2131362020;
        public static int dot3 = 2131362021;
        public static int eltaxibutton = 2131362039;
        public static int end_address = 2131362043;
        public static int endaddressview1 = 2131362044;
        public static int endaddressview3 = 2131362045;
        public static int endlayout = 2131362046;
        public static int fathername = 2131362054;
        public static int final_address = 2131362059;
        public static int final_destination_layout = 2131362060;
        public static int finallayoyt = 2131362061;
        public static int forgotPasswordText = 2131362072;
        public static int fuel_type_spinner = 2131362075;
        public static int fullname = 2131362076;
        public static int fullname_user = 2131362077;
        public static int govahinamebackpic = 2131362082;
        public static int govahinamepic = 2131362083;
        public static int harime = 2131362089;
        public static int iconContainer = 2131362100;
        public static int imageButton10 = 2131362108;
        public static int imageView12 = 2131362109;
        public static int imageView51 = 2131362110;
        public static int imageView61 = 2131362111;
        public static int imageView9 = 2131362112;
        public static int jensiat = 2131362121;
        public static int loadingText = 2131362135;
        public static int locationPin = 2131362137;
        public static int loginButton = 2131362138;
        public static int logoImageView = 2131362139;
        public static int main = 2131362142;
        public static int mainContainer = 2131362143;
        public static int mapView = 2131362144;
        public static int map_container = 2131362145;
        public static int masiryabi_btn = 2131362147;
        public static int meliat = 2131362172;
        public static int melicod = 2131362173;
        public static int menu = 2131362174;
        public static int modelcar = 2131362178;
        public static int my_location_fab = 2131362210;
        public static int namecar = 2131362211;
        public static int natsionalCodeEditText = 2131362212;
        public static int natsionalCodeInputLayout = 2131362213;
        public static int newprice = 2131362224;
        public static int online_switch = 2131362236;
        public static int pelak1 = 2131362264;
        public static int pelak2 = 2131362265;
        public static int pelak3 = 2131362266;
        public static int pelak4 = 2131362267;
        public static int phone = 2131362269;
        public static int phoneEditText = 2131362270;
        public static int phoneInputLayout = 2131362271;
        public static int piccarback = 2131362272;
        public static int piccarcartback = 2131362273;
        public static int piccarcartfor = 2131362274;
        public static int piccarfor = 2131362275;
        public static int picdriver = 2131362276;
        public static int piceetiad = 2131362277;
        public static int picmelicart = 2131362278;
        public static int picsalahiat = 2131362279;
        public static int picshenasname = 2131362280;
        public static int picsue = 2131362281;
        public static int picurl = 2131362282;
        public static int picuserandcar = 2131362283;
        public static int pishin_btn = 2131362285;
        public static int postcod = 2131362288;
        public static int price_text = 2131362293;
        public static int price_user = 2131362294;
        public static int progressIndicator = 2131362295;
        public static int progress_bar = 2131362296;
        public static int progress_timer = 2131362299;
        public static int pshtibanibtn = 2131362300;
        public static int pulseCycle1 = 2131362301;
        public static int pulseCycle2 = 2131362302;
        public static int pulseCycle3 = 2131362303;
        public static int recpishine = 2131362306;
        public static int reject_button = 2131362309;
        public static int roadLine1 = 2131362316;
        public static int roadLine2 = 2131362317;
        public static int roadLine3 = 2131362318;
        public static int roadLine4 = 2131362319;
        public static int roadPath = 2131362320;
        public static int round_trip_badge = 2131362321;
        public static int round_trip_badge2 = 2131362322;
        public static int sadere = 2131362326;
        public static int salsakht = 2131362327;
        public static int serviceschoolbutton = 2131362354;
        public static int setfactor = 2131362355;
        public static int shaba = 2131362356;
        public static int shenasname = 2131362359;
        public static int start_address = 2131362390;
        public static int startaddressview1 = 2131362391;
        public static int startlayout = 2131362392;
        public static int state = 2131362393;
        public static int status_container = 2131362396;
        public static int status_icon = 2131362397;
        public static int status_text = 2131362398;
        public static int subText = 2131362401;
        public static int submit_button = 2131362404;
        public static int subtitleText = 2131362405;
        public static int systemcar = 2131362408;
        public static int tarakoneshlist = 2131362423;
        public static int tarikhmoayene = 2131362424;
        public static int tavalod = 2131362425;
        public static int termsCheckbox = 2131362426;
        public static int termsText = 2131362427;
        public static int texprice = 2131362429;
        public static int textView = 2131362437;
        public static int textView101 = 2131362438;
        public static int textView121 = 2131362439;
        public static int textView16 = 2131362440;
        public static int textView20 = 2131362441;
        public static int textView21 = 2131362442;
        public static int textView22 = 2131362443;
        public static int textView23 = 2131362444;
        public static int textView24 = 2131362445;
        public static int textView25 = 2131362446;
        public static int textView26 = 2131362447;
        public static int textView27 = 2131362448;
        public static int textView28 = 2131362449;
        public static int textView29 = 2131362450;
        public static int textView30 = 2131362451;
        public static int textView32 = 2131362452;
        public static int textView33 = 2131362453;
        public static int textView34 = 2131362454;
        public static int textView35 = 2131362455;
        public static int textView37 = 2131362456;
        public static int textView38 = 2131362457;
        public static int textView39 = 2131362458;
        public static int textView40 = 2131362459;
        public static int textView41 = 2131362460;
        public static int textView42 = 2131362461;
        public static int textcar = 2131362465;
        public static int textdriver = 2131362466;
        public static int textmabda = 2131362473;
        public static int textmaghsad = 2131362474;
        public static int texttarikh = 2131362475;
        public static int timer_progress = 2131362477;
        public static int timer_text = 2131362478;
        public static int trip_panel = 2131362497;
        public static int tv_amount = 2131362498;
        public static int tv_date = 2131362499;
        public static int tv_description = 2131362500;
        public static int tv_destination = 2131362501;
        public static int tv_origin = 2131362502;
        public static int tv_price = 2131362503;
        public static int tv_status = 2131362504;
        public static int tv_time = 2131362505;
        public static int tv_timer = 2131362506;
        public static int tv_title = 2131362507;
        public static int user_name = 2131362513;
        public static int vin = 2131362523;
        public static int webview = 2131362526;
        public static int welcomeText = 2131362527;

        private id() {}
    }

    public static final class layout {
        public static int activity_trip_notification = 2131558428;
        public static int dialog_add_balance = 2131558448;
        public static int dialog_loading = 2131558449;
        public static int dialog_message = 2131558450;
        public static int item_transaction = 2131558455;
        public static int login = 2131558456;
        public static int main = 2131558462;
        public static int mali = 2131558463;
        public static int modelpishin = 2131558478;
        public static int pishin = 2131558517;
        public static int profile = 2131558534;
        public static int select_app = 2131558535;
        public static int student_travel = 2131558539;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {}
    }

    public static final class raw {
        public static int car_horn = 2131820544;
        public static int cashier = 2131820545;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131886110;
        public static int harime = 2131886186;
        public static int rule = 2131886307;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_Driver_app = 2131951705;
        public static int SwitchTheme = 2131952052;
        public static int Theme_Driver_app = 2131952201;
        public static int TransparentDialog = 2131952393;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int network_security_config = 2132082691;

        private xml() {}
    }
}
