/*
 * Supplies static lookup tables of theme resources plus a keyword-to-icon lookup. Most tables are
 * two-element arrays whose resource names put a day_, _d or d_ variant at index 0 and a night_, _n
 * or n_ variant at index 1, so a single index selects one consistent mode across tables;
 * Default_Album instead holds five album drawables. Entries come in three kinds that must be
 * applied differently: R.color or R.drawable ids, hex color strings, and raw ARGB ints, and a name
 * ending in _Res does not tell which kind it holds. getImageResources uses none of the tables and
 * maps a name to an icon by substring search.
 */
package com.melnetor.music.utils;

import com.melnetor.music.R;

/**
 * final fixes only each array reference; the elements stay writable and are shared across the
 * process, so assigning to one changes what every reader sees.
 */
public class ThemeRes {

	/**
	 * Holds R.color ids, not colors: resolve them through Resources or ContextCompat.getColor
	 * first, because setTextColor(int) would treat the raw id as an ARGB value.
	 */
	public static final int[] dialog_bt_text_color = new int[]{R.color.dailog_btn_color_d, R.color.dailog_btn_color_n};
	public static final int[] button_text_color = new int[]{R.color.day_button_text, R.color.night_button_text};
	public static final int[] dialog_right_bg = new int[]{R.drawable.jidou_dialog_right_bg_d, R.drawable.jidou_dialog_right_bg_n};
	public static final int[] dialog_left_bg = new int[]{R.drawable.jidou_dialog_left_bg_d, R.drawable.jidou_dialog_left_bg_n};
	public static final int[] dialog_top_bg = new int[]{R.drawable.jidou_dialog_top_bg_d, R.drawable.jidou_dialog_top_bg_n};
	public static final int[] Edit_Cancle = new int[] { R.drawable.day_edit_cancle_sel,
			R.drawable.night_edit_cancle_sel };
	public static final int[] Edit_Remove = new int[] { R.drawable.day_edit_remove_sel,
			R.drawable.night_edit_remove_sel };
	public static final int[] Search_Bg = new int[] { R.drawable.d_bg_search,
			R.drawable.n_bg_search };
	/**
	 * Index 0 reuses the color id at Search_Item_Title_Color[0] and index 1 is the shared
	 * R.color.white, so editing either resource also changes those other uses.
	 */
	public static final int[] Search_EditText_Color = new int[] { R.color.day_search_item_title_color,
			R.color.white };
	public static final int[] Search_Item_Search_Bg = new int[] { R.drawable.ic_search_top_bg_d,
			R.drawable.ic_search_top_bg_n };
	public static final int[] Search_Item_Divider_Color = new int[] { R.color.day_search_item_divider_color,
			R.color.night_search_item_divider_color };
	public static final int[] Search_Item_Title_Color = new int[] { R.color.day_search_item_title_color,
			R.color.night_search_item_title_color };
	public static final int[] Search_Item_Detail_Color = new int[] { R.color.day_search_item_detail_color,
			R.color.night_search_item_detail_color };
	public static final int[] Search_Item_Index_Color = new int[] { R.color.day_search_item_index_color,
			R.color.night_search_item_index_color };
	/**
	 * String tables are "#RRGGBB" or "#AARRGGBB" texts for Color.parseColor, with the first byte
	 * of the eight-digit form as alpha: "#4dffffff" is white at alpha 0x4d = 77 of 255, about 30%
	 * opaque.
	 */
	public static final String[] Main_Tab_Text_Color = new String[] {"#999a90",
			"#4dffffff" };

	public static final String[] Main_Tab_Text_Selected_Color = new String[] {
			"#1e1e1e", "#ffffff" };

	/**
	 * Main_Live_Title_Color and Main_list_L_Color hold the same two strings in opposite order, so
	 * index 0 gives "#000000" here and "#ffffff" in Main_list_L_Color.
	 */
	public static final String[] Main_Live_Title_Color = new String[] {"#000000",
			"#ffffff" };
	public static final String[] Main_list_L_Color = new String[] { "#ffffff",
			"#000000" };

	public static final int[] Main_Local_Left_Song_Res = new int[] {
			R.drawable.day_left_song_selector, R.drawable.night_left_song_selector };
	public static final int[] Main_Local_Right_Folder_Res = new int[] {
			R.drawable.day_right_folder_selector,
			R.drawable.night_right_folder_selector };
	public static final int[] Main_Water_Mark = new int[] {
			R.drawable.day_watermark,R.drawable.night_watermark };
	public static final int[] Main_Background = new int[] {
			R.drawable.day_main_background,R.drawable.night_main_background };

	/**
	 * Both entries are partly transparent, at alpha 0x80 = 128 of 255 (about half) and 0x0d = 13
	 * of 255, so whatever is drawn beneath stays visible.
	 */
	public static final String[] Main_Bottom_Background_Color_Res = new String[] {
			"#80ffffff", "#0dffffff" };
	public static final int[] Bottom_Background_Res = new int[] {
			R.drawable.day_bottom_bg_selector,
			R.drawable.night_bottom_bg_selector };
	public static final int[] Bottom_Play_Res = new int[] {
			R.drawable.day_bottom_play_selector,
			R.drawable.night_bottom_play_selector };
	public static final int[] Bottom_Pause_Res = new int[] {
			R.drawable.day_bottom_pause_selector,
			R.drawable.night_bottom_pause_selector };
	public static final int[] Bottom_Mode_ListCycle_Res = new int[] {
			R.drawable.day_bottom_mode_listcycle_selector,
			R.drawable.night_bottom_mode_listcycle_selector };
	public static final int[] Bottom_Mode_SingleCycle_Res = new int[] {
			R.drawable.day_bottom_mode_singlecycle_selector,
			R.drawable.night_bottom_mode_singlecycle_selector };
	public static final int[] Bottom_Mode_Shuffle_Res = new int[] {
			R.drawable.day_bottom_mode_shuffle_selector,
			R.drawable.night_bottom_mode_shuffle_selector };
	/**
	 * Despite the _Res suffix this holds color strings, not drawable ids; it goes through
	 * Color.parseColor, since resource APIs take an int.
	 */
	public static final String[] Bottom_Divider_Res = new String[] { "#1a000000",
			"#4d000000" };
	public static final int[] Bottom_Previous_Res = new int[] {
			R.drawable.day_bottom_previous_selector,
			R.drawable.night_bottom_previous_selector };
	public static final int[] Bottom_Next_Res = new int[] {
			R.drawable.day_bottom_next_selector,
			R.drawable.night_bottom_next_selector };
	public static final String[] Bottom_Title_Color_Res = new String[] { "#1e1e1e",
			"#ffffff" };
	public static final String[] Bottom_Artist_Color_Res = new String[] { "#505050",
			"#abacaf" };

	/**
	 * Bottom_PlayTime_Color_Res matches Playpage_PlayTime_Res value for value; the arrays are
	 * independent, so they stay equal only if edited together.
	 */
	public static final String[] Bottom_PlayTime_Color_Res = new String[] {
			"#505050", "#dcdcdc" };
	public static final int[] Bottom_Progress_Res = new int[] {
			R.drawable.day_bottom_progress_style,
			R.drawable.night_bottom_progress_style };

	/**
	 * Both border colors are translucent: "#28000000" is black at alpha 0x28 = 40 of 255 and
	 * "#1affffff" is white at alpha 0x1a = 26 of 255.
	 */
	public static final String[] CircleImageViewBorderColor = new String[] {
			"#28000000", "#1affffff" };
	/**
	 * The local music title and artist strings equal Bottom_Title_Color_Res and
	 * Bottom_Artist_Color_Res; changing one table leaves the others unchanged.
	 */
	public static final String[] Local_Music_Title_Res = new String[] {
			"#1e1e1e", "#ffffff" };;
	public static final String[] Local_Music_Artist_Res = new String[] {
			"#505050", "#abacaf" };
	/**
	 * Differs from Bottom_Divider_Res at index 1: a light "#1affffff" here against a dark
	 * "#4d000000" there.
	 */
	public static final String[] LocalMusic_Divider_Res = new String[] {
			"#1a000000", "#1affffff" };

	public static final String[] Local_Folder_Title_Res = new String[] {
			"#1e1e1e", "#ffffff" };
	public static final String[] Local_Folder_Detail_Res = new String[] {
			"#505050", "#abacaf" };

	public static final int[] Live_Xiami_Logo_Res = new int[] {
			R.drawable.day_icon_xiami_logo,
			R.drawable.night_icon_xiami_logo };

	// Playpage
	public static final int[] Playpage_Play_Res = new int[] {
			R.drawable.day_playpage_play_selector,
			R.drawable.night_playpage_play_selector };
	public static final int[] Playpage_Pause_Res = new int[] {
			R.drawable.day_playpage_pause_selector,
			R.drawable.night_playpage_pause_selector };
	public static final int[] Playpage_Mode_ListCycle_Res = new int[] {
			R.drawable.day_playpage_mode_listcycle_selector,
			R.drawable.night_playpage_mode_listcycle_selector };
	public static final int[] Playpage_Menu = new int[] {
			R.drawable.day_playpage_menu_selector,
			R.drawable.night_playpage_menu_selector };
	public static final int[] Playpage_Folder = new int[] {
			R.drawable.day_playpage_floader_selector,
			R.drawable.night_playpage_floader_selector };
	public static final int[] Playpage_Mode_SingleCycle_Res = new int[] {
			R.drawable.day_playpage_mode_singlecycle_selector,
			R.drawable.night_playpage_mode_singlecycle_selector };
	public static final int[] Playpage_Mode_Shuffle_Res = new int[] {
			R.drawable.day_playpage_mode_shuffle_selector,
			R.drawable.night_playpage_mode_shuffle_selector };
	/**
	 * Title and artist share "#505050" at index 0, so only index 1 tells them apart.
	 */
	public static final String[] Playpage_Title_Res = new String[] { "#505050",
			"#ffffff" };
	public static final String[] Playpage_Artist_Res = new String[] { "#505050",
			"#969696" };

	public static final int[] Playpage_Progress_Res = new int[] {
			R.drawable.day_playpage_progress_style,
			R.drawable.night_playpage_progress_style };

	public static final String[] Playpage_PlayTime_Res = new String[] { "#505050",
			"#dcdcdc" };

	public static final int[] Playpage_Previous_Res = new int[] {
			R.drawable.day_playpage_previous_selector,
			R.drawable.night_playpage_previous_selector };
	public static final int[] Playpage_Next_Res = new int[] {
			R.drawable.day_playpage_next_selector,
			R.drawable.night_playpage_next_selector };

	/**
	 * The long previous and next tables use _d_sel and _n_sel names instead of day_ and night_,
	 * but keep the same order, _d at index 0 and _n at index 1.
	 */
	public static final int[] Playpage_Long_Previous_Res = new int[] {
			R.drawable.jidou_main_previous_long_d_sel,
			R.drawable.jidou_main_previous_long_n_sel
	};

	public static final int[] Playpage_Long_Next_Res = new int[] {
			R.drawable.jidou_main_forword_long_d_sel,
			R.drawable.jidou_main_forword_long_n_sel
	};

	public static final int[] Playpage_Switch_Res = new int[] {
			R.drawable.day_playpage_switch_selector,
			R.drawable.night_playpage_switch_selector };

	// Notify
	public static final String[] Notify_Background_Color_Res = new String[] {
			"#dcdcdc", "#181b20" };
	public static final String[] Notify_Title_Color_Res = new String[] { "#1e1e1e",
			"#ffffff" };
	public static final String[] Notify_Artist_Color_Res = new String[] { "#505050",
			"#969696" };
	public static final int[] Notify_Play_Res = new int[] {R.drawable.d_notify_play_sel,R.drawable.n_notify_play_sel};
	public static final int[] Notify_Pause_Res = new int[] {R.drawable.d_notify_pause_sel,R.drawable.n_notify_pause_sel};
	public static final int[] Notify_Next_Res = new int[] {R.drawable.d_notify_next_sel,R.drawable.n_notify_next_sel};
	public static final int[] Notify_Previous_Res = new int[] {R.drawable.d_notify_previous_sel,R.drawable.n_notify_previous_sel};
	public static final int[] progressStyle = new int[] { R.drawable.progress_bar_sel_d,
			R.drawable.progress_bar_sel_n };
	public static final int[] Notify_Close_Res = new int[] {R.drawable.d_notify_close_sel,R.drawable.n_notify_close_sel};
	public static final int[] Notify_Des_Lyric_Play_Res = new int[] {R.drawable.d_notify_lrc_sel,R.drawable.n_notify_lrc_sel};
	public static final int[] Notify_Des_Lyric_Close_Res = new int[] {R.drawable.d_notify_lrc_close_sel,R.drawable.n_notify_lrc_close_sel};

	// AlphabetBar
	public static final String[] AlphabetBar_Color_Res = new String[] { "#323232",
			"#abacaf" };;

	// PlaypageList
	public static final String[] Playpage_List_Title_Res = new String[] { "#1e1e1e",
			"#ffffff" };
	public static final String[] Playpage_List_Artist_Res = new String[] { "#505050",
			"#969696" };
	/**
	 * Same strings as LocalMusic_Divider_Res.
	 */
	public static final String[] Playpage_List_Divider_Res = new String[] {
			"#1a000000", "#1affffff" };
	public static final int[] Playpage_List_Play_Res = new int[] {
			R.drawable.day_mask_play, R.drawable.night_mask_play };
	public static final int[] Playpage_List_Pause_Res = new int[] {
			R.drawable.day_mask_pause, R.drawable.night_mask_pause };

	public static final int[] ListView_ListSelector_Res = new int[] {
			R.drawable.day_listview_bg_selector,
			R.drawable.night_listview_bg_selector };
	/**
	 * Both entries are "#64bc15", so this color does not follow the index; giving one mode its own
	 * color means changing only that entry.
	 */
	public static final String[] ListView_Text_Color_Sel = new String[] { "#64bc15",
	"#64bc15" };


	// defaultAlbumIcon
	public static final int[] Default_Album = new int[] { R.drawable.default_album_1,
			R.drawable.default_album_2, R.drawable.default_album_3,
			R.drawable.default_album_4, R.drawable.default_album_5 };

	public static final int[] Dialog_Bg_Res = new int[] { R.drawable.day_dialog_bg,
			R.drawable.night_dialog_bg };

	/**
	 * The dialog color tables from here through Dialog_Btn_Text_Color_Res hold R.color ids and
	 * need resolving to colors before use.
	 */
	public static final int[] Dialog_Divider_Color_Res = new int[] {
			R.color.day_dialog_divider, R.color.night_dialog_divider };
	public static final int[] Dialog_Title_Color_Res =new int[] {
		R.color.day_dialog_title, R.color.night_dialog_title };
	public static final int[] Dialog_Notice_Color_Res = new int[] {
			R.color.day_dialog_notice, R.color.night_dialog_notice };
	/**
	 * Both entries are the same dialog_btn_text_color id, so the index makes no difference unless
	 * the resource itself has configuration-specific values.
	 */
	public static final int[] Dialog_Btn_Text_Color_Res = new int[] {
			R.color.dialog_btn_text_color, R.color.dialog_btn_text_color };

	public static final int[] Dialog_Scan_Finished_Res=new int[]{
			R.drawable.day_scan_finished, R.drawable.night_scan_finished };

	/**
	 * The desktop lyric tables hold ready ARGB ints with alpha 0xff (fully opaque), not ids; use
	 * them directly as colors rather than through a resource lookup.
	 */
	public static final int[] Desktop_Lrc_Lower_TextColor_Res = new int[] {
		0xffffffff, 0xff6b2401 };

	/**
	 * This table's index 1 equals the lower table's index 0 (0xffffffff), so the layer drawn in
	 * white swaps between the two indices.
	 */
	public static final int[] Desktop_Lrc_Top_TextColor_Res = new int[] {
		0xff1374ed, 0xffffffff };

	/**
	 * Unlike Default_Album, this is a two-entry day_ and night_ pair and follows the same mode
	 * index as the other tables.
	 */
	public static final int[] Default_Item_Album = new int[] {
		R.drawable.day_default_item_album,R.drawable.night_default_item_album
	};
	public static final int[] main_color = new int[] { R.color.day_bg, R.color.night_bg};
	public static final int[] setting_main_item_sel = new int[] {
		R.drawable.day_setmain_item_bg_selector,R.drawable.night_setmain_item_bg_selector
	};
	/**
	 * Tests text against keywords in a fixed order and returns the drawable id for the first
	 * keyword it contains, or -1 if none matches; a null text throws NullPointerException at the
	 * first contains. First match wins, so "流行摇滚" returns icon_yaogun because 摇滚 is tested before
	 * 流行.
	 */
	public static int getImageResources(String text) {
		// # 星座的图标的分配
		if (text.contains("白羊")) {
			// Zodiac names are tested first, so they win over any decade, genre or mood keyword in
			// the same text.
			return R.drawable.icon_baiyang;
		} else if (text.contains("处女")) {
			return R.drawable.icon_chunv;
		} else if (text.contains("金牛")) {
			return R.drawable.icon_jinniu;
		} else if (text.contains("巨蟹")) {
			return R.drawable.icon_juxie;
		} else if (text.contains("摩羯")) {
			return R.drawable.icon_mojie;
		} else if (text.contains("射手")) {
			return R.drawable.icon_sheshou;
		} else if (text.contains("狮子")) {
			return R.drawable.icon_shizi;
		} else if (text.contains("双鱼")) {
			return R.drawable.icon_shuangyu;
		} else if (text.contains("双子")) {
			return R.drawable.icon_shuangzi;
		} else if (text.contains("水瓶")) {
			return R.drawable.icon_shuiping;
		} else if (text.contains("天秤")) {
			return R.drawable.icon_tiancheng;
		} else if (text.contains("天蝎")) {
			return R.drawable.icon_tianxie;
		}
		// # 新歌电台
		else if (text.contains("新歌电台")) {
			return R.drawable.icon_newmusi;
		}
		// # 年代电台
		else if (text.contains("10电台")) {
			// Any text containing "10电台" lands here, including "2010电台"; "100电台" instead reaches
			// the "00电台" branch.
			return R.drawable.icon_10s;
		} else if (text.contains("00电台")) {
			return R.drawable.icon_00s;
		} else if (text.contains("90电台")) {
			return R.drawable.icon_90s;
		} else if (text.contains("80电台")) {
			return R.drawable.icon_80s;
		} else if (text.contains("70电台")) {
			return R.drawable.icon_70s;
		} else if (text.contains("60电台")) {
			return R.drawable.icon_60s;
		} else if (text.contains("50电台")) {
			return R.drawable.icon_50s;
		} else if (text.contains("OLDER's电台")) {
			return R.drawable.icon_olders;
		}
		// #类型电台
		else if (text.contains("摇滚")) {
			return R.drawable.icon_yaogun;
		} else if (text.contains("民谣")) {
			return R.drawable.icon_mingyao;
		} else if (text.contains("轻音乐")) {
			return R.drawable.icon_qingyinyue;
		} else if (text.contains("金属")) {
			return R.drawable.icon_jinshu;
		} else if (text.contains("蓝调")) {
			return R.drawable.icon_landiao;
		} else if (text.contains("爵士")) {
			return R.drawable.icon_jueshi;
		} else if (text.contains("流行")) {
			return R.drawable.icon_liuxing;
		} else if (text.contains("拉丁")) {
			return R.drawable.icon_lading;
		} else if (text.contains("电子")) {
			return R.drawable.icon_dianzi;
		} else if (text.contains("乡村")) {
			return R.drawable.icon_xiangcun;
		} else if (text.contains("嘻哈")) {
			return R.drawable.icon_xiha;
		}
		// # 情景电台
		else if (text.contains("伤感")) {
			return R.drawable.icon_shanggan;
		} else if (text.contains("思念")) {
			return R.drawable.icon_silian;
		} else if (text.contains("感动")) {
			return R.drawable.icon_gandong;
		} else if (text.contains("开心")) {
			return R.drawable.icon_kaixin;
		} else if (text.contains("甜蜜")) {
			return R.drawable.icon_tianmi;
		} else if (text.contains("舒缓")) {
			return R.drawable.icon_shuhuan;
		} else if (text.contains("安静")) {
			return R.drawable.icon_anjing;
		} else if (text.contains("寂寞")) {
			return R.drawable.icon_jimo;
		} else if (text.contains("唯美")) {
			return R.drawable.icon_weimei;
		} else if (text.contains("温暖")) {
			return R.drawable.icon_wennuan;
		} else {
			// -1 is the no-match result; test for it before using the value as a drawable id.
			return -1;
		}
	}
}
