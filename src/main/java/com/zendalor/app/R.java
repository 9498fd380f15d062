package com.zendalor.app;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int fade_in = 2130771996;
        public static int fade_out = 2130771997;

        private anim() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131034841;
        public static int purple_500 = 2131034842;
        public static int purple_700 = 2131034843;
        public static int teal_200 = 2131034856;
        public static int teal_700 = 2131034857;
        public static int white = 2131034860;

        private color() {
        }
    }

    public static final class drawable {
        public static int background_gradient = 2131165306;
        public static int background_split = 2131165307;
        public static int bg_button_round_dark = 2131165308;
        public static int bg_button_round_red = 2131165309;
        public static int button_bg = 2131165318;
        public static int button_red = 2131165319;
        public static int button_secondary_bg = 2131165320;
        public static int calendar_bg = 2131165321;
        public static int calendar_month_background = 2131165322;
        public static int circle_background = 2131165323;
        public static int ic_female = 2131165338;
        public static int ic_flag_ar = 2131165339;
        public static int ic_flag_cs = 2131165340;
        public static int ic_flag_da = 2131165341;
        public static int ic_flag_en = 2131165342;
        public static int ic_flag_es = 2131165343;
        public static int ic_flag_fr = 2131165344;
        public static int ic_flag_he = 2131165345;
        public static int ic_flag_ht = 2131165346;
        public static int ic_flag_it = 2131165347;
        public static int ic_flag_ja = 2131165348;
        public static int ic_flag_ko = 2131165349;
        public static int ic_flag_my = 2131165350;
        public static int ic_flag_pt = 2131165351;
        public static int ic_flag_ptbr = 2131165352;
        public static int ic_flag_ru = 2131165353;
        public static int ic_flag_sk = 2131165354;
        public static int ic_flag_sv = 2131165355;
        public static int ic_flag_uk = 2131165356;
        public static int ic_flag_zh = 2131165357;
        public static int ic_gender = 2131165358;
        public static int ic_launcher = 2131165360;
        public static int ic_launcher_background = 2131165361;
        public static int ic_launcher_foreground = 2131165362;
        public static int ic_launcher_square = 2131165363;
        public static int ic_list = 2131165364;
        public static int ic_male = 2131165368;
        public static int input_background = 2131165374;
        public static int intro_bg_illustration = 2131165375;
        public static int intro_girl_illustration = 2131165376;
        public static int intro_illustration = 2131165377;

        private drawable() {
        }
    }

    public static final class font {
        public static int poppins = 2131230720;
        public static int poppins_bold = 2131230721;

        private font() {
        }
    }

    public static final class id {
        public static int btnFemale = 2131296344;
        public static int btnMale = 2131296345;
        public static int calendarContainer = 2131296347;
        public static int calendarDay = 2131296348;
        public static int calendarMonth = 2131296349;
        public static int calendarTime = 2131296350;
        public static int closeButton = 2131296367;
        public static int confirmButton = 2131296370;
        public static int dateTimeButton = 2131296383;
        public static int deleteButton = 2131296389;
        public static int illustration = 2131296459;
        public static int infoText = 2131296463;
        public static int listView = 2131296479;
        public static int menu_change_language = 2131296506;
        public static int menu_my_messages = 2131296507;
        public static int menu_reset_gender = 2131296508;
        public static int messageDate = 2131296510;
        public static int messageTitle = 2131296511;
        public static int noMessagesText = 2131296553;
        public static int playButton = 2131296576;
        public static int playPauseButton = 2131296577;
        public static int playbackIllustration = 2131296578;
        public static int playbackSeekBar = 2131296579;
        public static int playbackTitle = 2131296580;
        public static int recordButton = 2131296588;
        public static int timerText = 2131296697;
        public static int titleInput = 2131296700;
        public static int toolbar = 2131296703;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_gender_selection = 2131492892;
        public static int activity_main = 2131492893;
        public static int activity_message_list = 2131492894;
        public static int activity_playback = 2131492895;
        public static int list_item_message = 2131492914;

        private layout() {
        }
    }

    public static final class menu {
        public static int main_menu = 2131623936;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int approve_delete_text = 2131820574;
        public static int approve_delete_title = 2131820575;
        public static int button_accept = 2131820582;
        public static int button_cancel = 2131820583;
        public static int button_close = 2131820584;
        public static int button_date = 2131820585;
        public static int button_delete = 2131820586;
        public static int button_listen = 2131820587;
        public static int button_play = 2131820588;
        public static int button_stop = 2131820589;
        public static int button_yes = 2131820590;
        public static int error_audio_file_missing = 2131820603;
        public static int error_init = 2131820605;
        public static int error_pick_datetime_first = 2131820606;
        public static int error_play_failed = 2131820607;
        public static int error_recording = 2131820608;
        public static int error_stopping = 2131820609;
        public static int label_gender_question = 2131820616;
        public static int label_no_messages = 2131820617;
        public static int label_notification = 2131820618;
        public static int label_notification_text = 2131820619;
        public static int label_reached_end = 2131820620;
        public static int label_time_placeholder = 2131820621;
        public static int label_time_playing = 2131820622;
        public static int label_title = 2131820623;
        public static int label_title_placeholder = 2131820624;
        public static int label_title_simple = 2131820625;
        public static int menu_change_gender = 2131820663;
        public static int menu_change_language = 2131820664;
        public static int menu_list_echo = 2131820665;
        public static int month_april = 2131820666;
        public static int month_august = 2131820667;
        public static int month_december = 2131820668;
        public static int month_february = 2131820669;
        public static int month_january = 2131820670;
        public static int month_july = 2131820671;
        public static int month_june = 2131820672;
        public static int month_march = 2131820673;
        public static int month_may = 2131820674;
        public static int month_november = 2131820675;
        public static int month_october = 2131820676;
        public static int month_september = 2131820677;
        public static int permission_exact_alarm_needed = 2131820745;
        public static int record_button_repeat = 2131820746;
        public static int record_button_start = 2131820747;
        public static int record_button_stop = 2131820748;
        public static int toast_deleted = 2131820756;
        public static int toast_deletion_failed = 2131820757;
        public static int toast_playing = 2131820758;
        public static int toast_scheduled = 2131820759;

        private string() {
        }
    }

    public static final class style {
        public static int NoButton = 2131886384;
        public static int PrimaryButton = 2131886399;
        public static int RedButton = 2131886400;
        public static int SecondaryButton = 2131886418;
        public static int Theme_ZendaLor = 2131886626;
        public static int ToolbarTitleText = 2131886812;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;

        private xml() {
        }
    }
}
