package com.bradalix.app;

public final class R {

  private R() {}

  public static final class drawable {
    public static int bg_cover_placeholder = 2131165305;
    public static int contact_wechat_qr = 2131165314;
    public static int ic_launcher = 2131165330;

    private drawable() {}
  }

  public static final class id {
    public static int accountHint = 2131230768;
    public static int action_admin = 2131230772;
    public static int action_contact = 2131230780;
    public static int action_contact_author = 2131230781;
    public static int action_cursor_agent = 2131230784;
    public static int action_logout = 2131230787;
    public static int action_share_app = 2131230793;
    public static int action_stock_news = 2131230794;
    public static int action_toutiao_finance = 2131230796;
    public static int action_wechat_articles = 2131230797;
    public static int articleList = 2131230811;
    public static int articleMeta = 2131230812;
    public static int articleSummary = 2131230813;
    public static int articleTitle = 2131230814;
    public static int authorEmail = 2131230817;
    public static int authorInput = 2131230818;
    public static int authorQr = 2131230819;
    public static int authorText = 2131230820;
    public static int authorWechatId = 2131230821;
    public static int authorWechatOfficial = 2131230822;
    public static int autoPrCheck = 2131230827;
    public static int bookList = 2131230834;
    public static int briefDigest = 2131230840;
    public static int briefTitle = 2131230841;
    public static int btnConfirm = 2131230842;
    public static int btnConfirmInput = 2131230843;
    public static int cityInput = 2131230861;
    public static int codeInput = 2131230867;
    public static int conditionInput = 2131230871;
    public static int configHint = 2131230872;
    public static int contactAuthorLink = 2131230875;
    public static int contactInput = 2131230876;
    public static int coverImage = 2131230885;
    public static int coverPreview = 2131230886;
    public static int deleteButton = 2131230897;
    public static int emailHint = 2131230930;
    public static int emailInput = 2131230931;
    public static int emptyText = 2131230933;
    public static int fabAdd = 2131230941;
    public static int fetchButton = 2131230943;
    public static int forgotLink = 2131230957;
    public static int hintText = 2131230972;
    public static int isbnInput = 2131230990;
    public static int jobList = 2131230993;
    public static int jobMeta = 2131230994;
    public static int jobPrompt = 2131230995;
    public static int jobStatus = 2131230996;
    public static int list = 2131231007;
    public static int loginButton = 2131231010;
    public static int lookupButton = 2131231011;
    public static int metaText = 2131231039;
    public static int nicknameInput = 2131231083;
    public static int noteInput = 2131231089;
    public static int orderInputBox = 2131231110;
    public static int orderNoInput = 2131231111;
    public static int orderNoText = 2131231112;
    public static int pager = 2131231117;
    public static int passwordInput = 2131231123;
    public static int pickImageButton = 2131231129;
    public static int progress = 2131231135;
    public static int promptInput = 2131231138;
    public static int publishButton = 2131231139;
    public static int queryInput = 2131231140;
    public static int refreshButton = 2131231144;
    public static int registerButton = 2131231145;
    public static int registerLink = 2131231146;
    public static int resendButton = 2131231148;
    public static int resetButton = 2131231149;
    public static int scanButton = 2131231161;
    public static int scheduleHint = 2131231162;
    public static int sendButton = 2131231182;
    public static int shareAppLink = 2131231183;
    public static int statusText = 2131231217;
    public static int submitButton = 2131231221;
    public static int subtitleText = 2131231223;
    public static int syncButton = 2131231225;
    public static int tabGroup = 2131231226;
    public static int tabNeeds = 2131231228;
    public static int tabOrders = 2131231229;
    public static int tabUsers = 2131231230;
    public static int tabs = 2131231231;
    public static int titleInput = 2131231264;
    public static int titleText = 2131231265;
    public static int toolbar = 2131231268;
    public static int topicList = 2131231271;
    public static int topicMeta = 2131231272;
    public static int topicSummary = 2131231273;
    public static int topicTitle = 2131231274;
    public static int verifyButton = 2131231289;

    private id() {}
  }

  public static final class layout {
    public static int activity_add_book = 2131427356;
    public static int activity_admin_dashboard = 2131427357;
    public static int activity_cursor_agent = 2131427358;
    public static int activity_forgot = 2131427359;
    public static int activity_login = 2131427360;
    public static int activity_main = 2131427361;
    public static int activity_register = 2131427362;
    public static int activity_reset = 2131427363;
    public static int activity_stock_news = 2131427364;
    public static int activity_toutiao_finance = 2131427365;
    public static int activity_verify_email = 2131427366;
    public static int activity_wechat_articles = 2131427367;
    public static int dialog_contact_author = 2131427384;
    public static int fragment_book_list = 2131427385;
    public static int item_admin_order_row = 2131427388;
    public static int item_admin_row = 2131427389;
    public static int item_book = 2131427390;
    public static int item_cursor_job = 2131427391;
    public static int item_stock_topic = 2131427392;
    public static int item_wechat_article = 2131427393;

    private layout() {}
  }

  public static final class menu {
    public static int menu_main = 2131558400;

    private menu() {}
  }

  public static final class string {
    public static int add_book = 2131755035;
    public static int admin_dashboard_title = 2131755036;
    public static int admin_empty = 2131755037;
    public static int admin_forbidden = 2131755038;
    public static int admin_order_confirm = 2131755039;
    public static int admin_order_confirmed = 2131755040;
    public static int admin_order_hint = 2131755041;
    public static int admin_order_input_hint = 2131755042;
    public static int admin_tab_needs = 2131755043;
    public static int admin_tab_orders = 2131755044;
    public static int admin_tab_users = 2131755045;
    public static int app_name = 2131755047;
    public static int author_all_copied = 2131755050;
    public static int author_copy_all = 2131755051;
    public static int author_copy_all_text = 2131755052;
    public static int author_email_line = 2131755053;
    public static int author_official_line = 2131755054;
    public static int author_qr_hint = 2131755055;
    public static int author_wechat_copied = 2131755056;
    public static int author_wechat_line = 2131755057;
    public static int book_author = 2131755058;
    public static int book_city = 2131755059;
    public static int book_condition = 2131755060;
    public static int book_cover = 2131755061;
    public static int book_note = 2131755062;
    public static int book_title = 2131755063;
    public static int contact_example = 2131755081;
    public static int contact_hint = 2131755082;
    public static int cursor_agent_title = 2131755083;
    public static int cursor_auto_pr = 2131755084;
    public static int cursor_config_fallback = 2131755085;
    public static int cursor_empty_hint = 2131755086;
    public static int cursor_followup_hint = 2131755087;
    public static int cursor_followup_title = 2131755088;
    public static int cursor_history_hint = 2131755089;
    public static int cursor_not_configured = 2131755090;
    public static int cursor_prompt_hint = 2131755091;
    public static int cursor_refresh = 2131755092;
    public static int cursor_submit = 2131755093;
    public static int cursor_submitted = 2131755094;
    public static int delete_book = 2131755096;
    public static int edit_book = 2131755097;
    public static int email = 2131755098;
    public static int empty_books = 2131755099;
    public static int empty_discover = 2131755100;
    public static int empty_mine = 2131755101;
    public static int forgot_password = 2131755107;
    public static int go_login = 2131755108;
    public static int go_register = 2131755109;
    public static int image_preparing = 2131755112;
    public static int login = 2131755123;
    public static int logout = 2131755124;
    public static int lookup_isbn = 2131755125;
    public static int menu_admin = 2131755164;
    public static int menu_contact = 2131755165;
    public static int menu_contact_author = 2131755166;
    public static int menu_cursor_agent = 2131755167;
    public static int menu_share_app = 2131755168;
    public static int menu_stock_news = 2131755169;
    public static int menu_toutiao_finance = 2131755170;
    public static int menu_wechat_articles = 2131755171;
    public static int mine_tap_hint = 2131755172;
    public static int new_password = 2131755235;
    public static int nickname = 2131755236;
    public static int password = 2131755237;
    public static int password_hint = 2131755238;
    public static int pick_cover_image = 2131755244;
    public static int publish_book = 2131755245;
    public static int register = 2131755246;
    public static int resend_code = 2131755247;
    public static int reset_password = 2131755248;
    public static int save_book = 2131755249;
    public static int scan_isbn = 2131755250;
    public static int share_app_message = 2131755255;
    public static int share_app_subject = 2131755256;
    public static int status_compressing = 2131755260;
    public static int status_publishing = 2131755261;
    public static int status_saving = 2131755262;
    public static int status_uploading_cover = 2131755263;
    public static int stock_empty_hint = 2131755264;
    public static int stock_fetch_button = 2131755265;
    public static int stock_news_title = 2131755266;
    public static int stock_no_match = 2131755267;
    public static int stock_query_hint = 2131755268;
    public static int stock_schedule_fallback = 2131755269;
    public static int tab_discover = 2131755270;
    public static int tab_mine = 2131755271;
    public static int toutiao_empty_hint = 2131755272;
    public static int toutiao_finance_hint = 2131755273;
    public static int toutiao_finance_title = 2131755274;
    public static int toutiao_publish_button = 2131755275;
    public static int toutiao_refresh_button = 2131755276;
    public static int verify_code = 2131755277;
    public static int verify_submit = 2131755278;
    public static int wechat_account_fallback = 2131755279;
    public static int wechat_articles_title = 2131755280;
    public static int wechat_empty_hint = 2131755281;
    public static int wechat_search_hint = 2131755282;
    public static int wechat_sync_button = 2131755283;

    private string() {}
  }

  public static final class style {
    public static int Theme_BradaLixApp = 2131821089;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 2131951616;

    private xml() {}
  }
}
