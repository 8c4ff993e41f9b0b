package com.pelvovan.hub;

public final class R {
  private R() {}

  public static final class bool {
    private bool() {}

    public static int two_pane=0x7f040000;
  }

  public static final class color {
    private color() {}

    public static int brand=0x7f050002;

    public static int brand_dark=0x7f050003;

    public static int ic_launcher_background=0x7f050011;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_add=0x7f070015;

    public static int ic_app_backoffice=0x7f070016;

    public static int ic_app_backoffice_grey=0x7f070017;

    public static int ic_app_menu=0x7f070018;

    public static int ic_app_menu_grey=0x7f070019;

    public static int ic_app_pos=0x7f07001a;

    public static int ic_app_pos_grey=0x7f07001b;

    public static int ic_arrow_back=0x7f07001c;

    public static int ic_arrow_downward=0x7f07001d;

    public static int ic_arrow_upward=0x7f07001e;

    public static int ic_center_focus_strong=0x7f070025;

    public static int ic_chevron_right=0x7f070026;

    public static int ic_close=0x7f070027;

    public static int ic_delete=0x7f070028;

    public static int ic_download=0x7f070029;

    public static int ic_edit=0x7f07002a;

    public static int ic_expand_more=0x7f07002b;

    public static int ic_fullscreen=0x7f07002c;

    public static int ic_fullscreen_exit=0x7f07002d;

    public static int ic_left_panel_close=0x7f07002e;

    public static int ic_left_panel_open=0x7f07002f;

    public static int ic_lock=0x7f070030;

    public static int ic_more_vert=0x7f070031;

    public static int ic_refresh=0x7f070032;

    public static int ic_search=0x7f070033;

    public static int ic_settings=0x7f070034;

    public static int ic_visibility=0x7f070035;

    public static int ic_visibility_off=0x7f070036;

    public static int ic_wifi_off=0x7f070037;
  }

  public static final class id {
    private id() {}

    public static int logo_res=0x7f08003a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0b0000;

    public static int ic_launcher_foreground=0x7f0b0001;

    public static int ic_launcher_monochrome=0x7f0b0002;

    public static int ic_launcher_round=0x7f0b0003;

    public static int ic_logo=0x7f0b0004;
  }

  public static final class string {
    private string() {}

    public static int about_line=0x7f0c0000;

    public static int add_store=0x7f0c0001;

    public static int app_backoffice=0x7f0c0003;

    public static int app_menu=0x7f0c0004;

    public static int app_name=0x7f0c0005;

    public static int app_pos=0x7f0c0006;

    public static int auto_login=0x7f0c0007;

    public static int back=0x7f0c0008;

    public static int back_again_exit=0x7f0c0009;

    public static int back_to_list=0x7f0c000a;

    public static int backup_bad_edition=0x7f0c000b;

    public static int backup_bad_file=0x7f0c000c;

    public static int backup_bad_pw=0x7f0c000d;

    public static int backup_empty=0x7f0c000e;

    public static int backup_export=0x7f0c000f;

    public static int backup_failed=0x7f0c0010;

    public static int backup_import=0x7f0c0011;

    public static int backup_merge=0x7f0c0012;

    public static int backup_no_stores=0x7f0c0013;

    public static int backup_note=0x7f0c0014;

    public static int backup_ok=0x7f0c0015;

    public static int backup_preview=0x7f0c0016;

    public static int backup_pw_again=0x7f0c0017;

    public static int backup_pw_hint=0x7f0c0018;

    public static int backup_pw_title=0x7f0c0019;

    public static int backup_replace=0x7f0c001a;

    public static int backup_replace_confirm=0x7f0c001b;

    public static int backup_restore_pw=0x7f0c001c;

    public static int backup_restored=0x7f0c001d;

    public static int backup_title=0x7f0c001e;

    public static int backup_working=0x7f0c001f;

    public static int cancel=0x7f0c0027;

    public static int clear_body=0x7f0c0028;

    public static int clear_done=0x7f0c0029;

    public static int clear_ok=0x7f0c002a;

    public static int clear_title=0x7f0c002b;

    public static int close_all_body=0x7f0c002c;

    public static int close_all_none=0x7f0c002d;

    public static int close_all_stores=0x7f0c002e;

    public static int close_all_title=0x7f0c002f;

    public static int close_store=0x7f0c0030;

    public static int color_auto=0x7f0c0031;

    public static int cred_add_for=0x7f0c0044;

    public static int cred_delete_body=0x7f0c0045;

    public static int cred_delete_for=0x7f0c0046;

    public static int cred_delete_title=0x7f0c0047;

    public static int cred_edit_for=0x7f0c0048;

    public static int cred_hide=0x7f0c0049;

    public static int cred_not_now=0x7f0c004a;

    public static int cred_not_saved=0x7f0c004b;

    public static int cred_password=0x7f0c004c;

    public static int cred_password_keep=0x7f0c004d;

    public static int cred_password_required=0x7f0c004e;

    public static int cred_save_msg=0x7f0c004f;

    public static int cred_save_title=0x7f0c0050;

    public static int cred_show=0x7f0c0051;

    public static int cred_update=0x7f0c0052;

    public static int cred_update_title=0x7f0c0053;

    public static int cred_username=0x7f0c0054;

    public static int ctx_clear=0x7f0c0055;

    public static int ctx_delete=0x7f0c0056;

    public static int ctx_edit=0x7f0c0057;

    public static int ctx_move=0x7f0c0058;

    public static int ctx_open_backoffice=0x7f0c0059;

    public static int ctx_open_menu=0x7f0c005a;

    public static int ctx_open_pos=0x7f0c005b;

    public static int delete=0x7f0c005c;

    public static int delete_confirm=0x7f0c005d;

    public static int delete_store=0x7f0c005e;

    public static int dl_channel=0x7f0c005f;

    public static int dl_channel_desc=0x7f0c0060;

    public static int dl_done_title=0x7f0c0061;

    public static int dl_done_where=0x7f0c0062;

    public static int dl_failed=0x7f0c0063;

    public static int dl_need_storage=0x7f0c0064;

    public static int dl_open=0x7f0c0065;

    public static int dl_saved=0x7f0c0066;

    public static int dl_saved_dialog=0x7f0c0067;

    public static int dl_started=0x7f0c0068;

    public static int dl_too_big=0x7f0c0069;

    public static int done=0x7f0c006a;

    public static int drive_open_folder=0x7f0c006b;

    public static int edit=0x7f0c006c;

    public static int edit_store=0x7f0c006d;

    public static int empty_list=0x7f0c006e;

    public static int external_link=0x7f0c006f;

    public static int file_camera=0x7f0c0070;

    public static int file_choose=0x7f0c0071;

    public static int file_none=0x7f0c0072;

    public static int focus_exit=0x7f0c0073;

    public static int focus_title=0x7f0c0074;

    public static int fullscreen_exit=0x7f0c0075;

    public static int fullscreen_note=0x7f0c0076;

    public static int fullscreen_switch=0x7f0c0077;

    public static int fullscreen_title=0x7f0c0078;

    public static int group_created=0x7f0c0079;

    public static int group_delete=0x7f0c007a;

    public static int group_delete_body=0x7f0c007b;

    public static int group_delete_named=0x7f0c007c;

    public static int group_delete_title=0x7f0c007d;

    public static int group_deleted=0x7f0c007e;

    public static int group_fold=0x7f0c007f;

    public static int group_label=0x7f0c0080;

    public static int group_name=0x7f0c0081;

    public static int group_name_ph=0x7f0c0082;

    public static int group_name_required=0x7f0c0083;

    public static int group_name_taken=0x7f0c0084;

    public static int group_new=0x7f0c0085;

    public static int group_new_plain=0x7f0c0086;

    public static int group_new_title=0x7f0c0087;

    public static int group_no_stores=0x7f0c0088;

    public static int group_rename=0x7f0c0089;

    public static int group_rename_named=0x7f0c008a;

    public static int group_rename_title=0x7f0c008b;

    public static int group_renamed=0x7f0c008c;

    public static int group_unfold=0x7f0c008d;

    public static int groups_empty=0x7f0c008e;

    public static int groups_sub=0x7f0c008f;

    public static int keep_screen_on=0x7f0c0090;

    public static int keep_screen_on_note=0x7f0c0091;

    public static int kind_current=0x7f0c0092;

    public static int kind_switch_to=0x7f0c0093;

    public static int lang_en=0x7f0c0094;

    public static int lang_system=0x7f0c0095;

    public static int lang_zh=0x7f0c0096;

    public static int language=0x7f0c0097;

    public static int lock_confirm_title=0x7f0c0098;

    public static int lock_no_screenlock_msg=0x7f0c0099;

    public static int lock_no_screenlock_title=0x7f0c009a;

    public static int lock_now=0x7f0c009b;

    public static int lock_now_needs_lock=0x7f0c009c;

    public static int lock_open_settings=0x7f0c009d;

    public static int lock_tap=0x7f0c009e;

    public static int lock_unlock_title=0x7f0c009f;

    public static int manage_groups=0x7f0c00a0;

    public static int meta_missing=0x7f0c00a1;

    public static int more=0x7f0c00a2;

    public static int more_for=0x7f0c00a3;

    public static int move_down=0x7f0c00a4;

    public static int move_down_named=0x7f0c00a5;

    public static int move_up=0x7f0c00a6;

    public static int move_up_named=0x7f0c00a7;

    public static int moved_to=0x7f0c00a8;

    public static int moved_ungrouped=0x7f0c00a9;

    public static int name_required=0x7f0c00aa;

    public static int no_match=0x7f0c00ab;

    public static int offer_save=0x7f0c00ac;

    public static int offline_body=0x7f0c00ad;

    public static int offline_server_body=0x7f0c00ae;

    public static int offline_server_title=0x7f0c00af;

    public static int offline_title=0x7f0c00b0;

    public static int ok=0x7f0c00b1;

    public static int orient_auto=0x7f0c00b2;

    public static int orient_landscape=0x7f0c00b3;

    public static int orient_note_phone=0x7f0c00b4;

    public static int orient_note_tablet=0x7f0c00b5;

    public static int orient_portrait=0x7f0c00b6;

    public static int orientation=0x7f0c00b7;

    public static int pick_app_body=0x7f0c00b8;

    public static int pick_app_title=0x7f0c00b9;

    public static int pick_store=0x7f0c00ba;

    public static int pull_refresh=0x7f0c00bb;

    public static int pull_refresh_note=0x7f0c00bc;

    public static int reader_notice_body=0x7f0c00bd;

    public static int reader_notice_ok=0x7f0c00be;

    public static int reader_notice_title=0x7f0c00bf;

    public static int reload=0x7f0c00c0;

    public static int reload_title=0x7f0c00c1;

    public static int retry=0x7f0c00c2;

    public static int retrying=0x7f0c00c3;

    public static int save=0x7f0c00c4;

    public static int saved_locked=0x7f0c00c5;

    public static int saved_logins=0x7f0c00c6;

    public static int saved_none=0x7f0c00c7;

    public static int search_hint=0x7f0c00c8;

    public static int search_results=0x7f0c00c9;

    public static int sec_display=0x7f0c00ca;

    public static int sec_signin=0x7f0c00cb;

    public static int settings=0x7f0c00cc;

    public static int sidebar_collapse=0x7f0c00cd;

    public static int sidebar_expand=0x7f0c00ce;

    public static int signin_note=0x7f0c00cf;

    public static int startup_lock=0x7f0c00d0;

    public static int startup_lock_note=0x7f0c00d1;

    public static int startup_lock_switch=0x7f0c00d2;

    public static int store_address=0x7f0c00d4;

    public static int store_color=0x7f0c00d5;

    public static int store_group=0x7f0c00d6;

    public static int store_name=0x7f0c00d7;

    public static int store_open=0x7f0c00d8;

    public static int store_phone=0x7f0c00d9;

    public static int sync_account=0x7f0c00da;

    public static int sync_auth_expired=0x7f0c00db;

    public static int sync_bad_pw=0x7f0c00dc;

    public static int sync_connect=0x7f0c00dd;

    public static int sync_connect_mock=0x7f0c00de;

    public static int sync_decide_account=0x7f0c00df;

    public static int sync_decide_account_title=0x7f0c00e0;

    public static int sync_decide_body=0x7f0c00e1;

    public static int sync_decide_summary=0x7f0c00e2;

    public static int sync_decide_title=0x7f0c00e3;

    public static int sync_disconnect=0x7f0c00e4;

    public static int sync_disconnect_msg=0x7f0c00e5;

    public static int sync_enter_pw=0x7f0c00e6;

    public static int sync_error=0x7f0c00e7;

    public static int sync_key_missing=0x7f0c00e8;

    public static int sync_last=0x7f0c00e9;

    public static int sync_log=0x7f0c00ea;

    public static int sync_mass_body=0x7f0c00eb;

    public static int sync_mass_confirm=0x7f0c00ec;

    public static int sync_mass_title=0x7f0c00ed;

    public static int sync_mass_upload_body=0x7f0c00ee;

    public static int sync_merge=0x7f0c00ef;

    public static int sync_needs_pw=0x7f0c00f0;

    public static int sync_network=0x7f0c00f1;

    public static int sync_now=0x7f0c00f2;

    public static int sync_off=0x7f0c00f3;

    public static int sync_ok=0x7f0c00f4;

    public static int sync_pw_again=0x7f0c00f5;

    public static int sync_pw_disable=0x7f0c00f6;

    public static int sync_pw_enable=0x7f0c00f7;

    public static int sync_pw_enable_note=0x7f0c00f8;

    public static int sync_pw_hint=0x7f0c00f9;

    public static int sync_pw_mismatch=0x7f0c00fa;

    public static int sync_pw_off=0x7f0c00fb;

    public static int sync_pw_on=0x7f0c00fc;

    public static int sync_pw_short=0x7f0c00fd;

    public static int sync_reauth=0x7f0c00fe;

    public static int sync_running=0x7f0c00ff;

    public static int sync_title=0x7f0c0100;

    public static int sync_trash=0x7f0c0101;

    public static int sync_trash_empty=0x7f0c0102;

    public static int sync_trash_item=0x7f0c0103;

    public static int sync_trash_restore=0x7f0c0104;

    public static int sync_use_cloud=0x7f0c0105;

    public static int sync_use_local=0x7f0c0106;

    public static int sync_use_local_confirm=0x7f0c0107;

    public static int sync_what=0x7f0c0108;

    public static int ungrouped=0x7f0c0109;

    public static int webview_old_msg=0x7f0c010a;

    public static int webview_old_title=0x7f0c010b;

    public static int welcome_sync=0x7f0c010c;
  }

  public static final class style {
    private style() {}

    public static int AppTheme=0x7f0d0000;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules=0x7f0f0000;

    public static int data_extraction_rules=0x7f0f0001;

    public static int file_paths=0x7f0f0002;
  }
}
