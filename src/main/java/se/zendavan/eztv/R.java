package se.zendavan.eztv;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int purge=0x7f070001;
        public static final int refresh=0x7f070000;
        public static final int settings=0x7f070002;
    }
    public static final class layout {
        public static final int list_item=0x7f030000;
    }
    public static final class menu {
        public static final int options_menu=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int hdr_feed=0x7f05002e;
        public static final int hdr_htmlfeed=0x7f05002f;
        public static final int hdr_search=0x7f050030;
        public static final int list_no_torrents=0x7f05001e;
        public static final int options_purge=0x7f050002;
        public static final int options_refresh=0x7f050001;
        public static final int options_settings=0x7f050003;
        public static final int pref_cat_cleanup=0x7f05001a;
        public static final int pref_cat_feed=0x7f050005;
        public static final int pref_cat_post=0x7f050013;
        public static final int pref_cleanup_summary_off=0x7f05001d;
        public static final int pref_cleanup_summary_on=0x7f05001c;
        public static final int pref_cleanup_title=0x7f05001b;
        public static final int pref_feedcheck_summary_off=0x7f05000e;
        public static final int pref_feedcheck_summary_on=0x7f05000d;
        public static final int pref_feedcheck_title=0x7f05000c;
        public static final int pref_feedsearch_edit_message=0x7f050011;
        public static final int pref_feedsearch_edit_title=0x7f050010;
        public static final int pref_feedsearch_summary=0x7f050012;
        public static final int pref_feedsearch_title=0x7f05000f;
        public static final int pref_fieldname_edit_title=0x7f050018;
        public static final int pref_fieldname_summary=0x7f050019;
        public static final int pref_fieldname_title=0x7f050017;
        public static final int pref_htmlfeed_summary_off=0x7f050008;
        public static final int pref_htmlfeed_summary_on=0x7f050007;
        public static final int pref_htmlfeed_title=0x7f050006;
        public static final int pref_magnetcheck_summary_off=0x7f05000b;
        public static final int pref_magnetcheck_summary_on=0x7f05000a;
        public static final int pref_magnetcheck_title=0x7f050009;
        public static final int pref_name=0x7f050004;
        public static final int pref_posturl_edit_title=0x7f050015;
        public static final int pref_posturl_summary=0x7f050016;
        public static final int pref_posturl_title=0x7f050014;
        public static final int toa_already_fetched=0x7f050027;
        public static final int toa_bad_conn=0x7f050023;
        public static final int toa_done=0x7f05001f;
        public static final int toa_failed=0x7f050020;
        public static final int toa_fetch_torrent=0x7f050028;
        public static final int toa_fetching_html_feed=0x7f05002c;
        public static final int toa_fetching_rss_feed=0x7f05002b;
        public static final int toa_fetching_rss_search=0x7f05002d;
        public static final int toa_magnet_enc=0x7f050025;
        public static final int toa_malformed_url=0x7f050021;
        public static final int toa_no_conn=0x7f050022;
        public static final int toa_no_data=0x7f050024;
        public static final int toa_post_magnet=0x7f05002a;
        public static final int toa_post_torrent=0x7f050029;
        public static final int toa_settings_needed=0x7f050026;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
