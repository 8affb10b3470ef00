package com.midemex.agreement_library;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int dialog_scal_in = 2130772006;
        public static int dialog_scal_out = 2130772007;

        private anim() {
        }
    }

    public static final class color {
        public static int agreementBtnColor = 2131034139;
        public static int agreementBtnColorDark = 2131034140;
        public static int agreementBtnTextColor = 2131034141;
        public static int agreementBtnTextColorDark = 2131034142;
        public static int agreementClickTextColor = 2131034143;
        public static int agreementClickTextColorDark = 2131034144;
        public static int agreementContentAndTitleColor = 2131034145;
        public static int agreementContentAndTitleColor2 = 2131034146;
        public static int agreementContentAndTitleColorDark = 2131034147;
        public static int agreementDialogBgColor = 2131034148;
        public static int agreementDialogBgColorDark = 2131034149;
        public static int agreementDialogContentBgColor = 2131034150;
        public static int agreementDialogContentBgColorDark = 2131034151;
        public static int agreementDialogForegroundColor = 2131034152;
        public static int agreementDialogForegroundColorDark = 2131034153;
        public static int agreementDialogNoAgree = 2131034154;
        public static int agreementSplitLine = 2131034155;
        public static int agreementSplitLineDark = 2131034156;
        public static int webViewBgColor = 2131034354;
        public static int webViewBgColorDark = 2131034355;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;
        public static int agreement_content_text_size = 2131099731;
        public static int agreement_title_text_size = 2131099732;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int agreement_dialog_bg = 2131165263;
        public static int agreement_dialog_bg_drak = 2131165264;
        public static int agreement_dialog_btn_style = 2131165265;
        public static int agreement_dialog_left_btn_bg = 2131165266;
        public static int agreement_dialog_left_btn_bg_drak = 2131165267;
        public static int agreement_dialog_right_btn_bg = 2131165268;
        public static int agreement_dialog_right_btn_bg_drak = 2131165269;
        public static int ic_select_n = 2131165399;
        public static int ic_select_s = 2131165400;
        public static int web_progress_drawable = 2131165536;

        private drawable() {
        }
    }

    public static final class id {
        public static int agreement_dialog_content = 2131296323;
        public static int agreement_dialog_check = 2131296324;
        public static int web_view = 2131296912;
        public static int web_view_progress_bar = 2131296913;
        public static int web_view_title = 2131296914;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_agreement_dialog = 2131492892;
        public static int activity_agreement_dialog_drak = 2131492893;
        public static int activity_web_view = 2131492894;

        private layout() {
        }
    }

    public static final class string {
        public static int Agree = 2131689472;
        public static int And = 2131689473;
        public static int Cancel = 2131689474;
        public static int GuidelinesForPersonalInformationProtection = 2131689480;
        public static int NoAgree = 2131689481;
        public static int NotUsedTemporarily = 2131689482;
        public static int PleaseAgreeAgreement = 2131689483;
        public static int PleaseAgreeAgreement2 = 2131689484;
        public static int PrivacyPolicyTips = 2131689485;
        public static int ServiceAgreementAndPrivacyPolicy = 2131689486;
        public static int ServiceAgreementAndPrivacyPolicyConten02 = 2131689487;
        public static int ServiceAgreementTips = 2131689488;
        public static int UserAgreementTips = 2131689489;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755014;
        public static int Theme_Immersive = 2131755299;
        public static int TransLateTheme = 2131755309;

        private style() {
        }
    }

    public static final class xml {
        public static int gdt_file_path = 2131886083;
        public static int network_security_config = 2131886084;

        private xml() {
        }
    }
}
