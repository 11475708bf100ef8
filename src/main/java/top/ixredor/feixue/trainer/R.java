package top.ixredor.feixue.trainer;

public final class R {
  private R() {
  }

  public static final class color {
    public static int brand_dark = 2130837506;

    public static int ic_launcher_background = 2130837509;

    private color() {
    }
  }

  public static final class drawable {
    public static int coin_pk_bg_bottom = 2130968576;

    public static int common_bg_gradient_color = 2130968577;

    public static int fx_glow_rainbow = 2130968578;

    public static int fx_glow_soft = 2130968579;

    public static int fx_grade_badge_large = 2130968580;

    public static int fx_grade_badge_small = 2130968581;

    public static int fx_grade_bg_0 = 2130968582;

    public static int fx_grade_bg_1 = 2130968583;

    public static int fx_grade_bg_2 = 2130968584;

    public static int fx_grade_bg_3 = 2130968585;

    public static int fx_grade_bg_4 = 2130968586;

    public static int fx_grade_bg_5 = 2130968587;

    public static int fx_grade_bg_6 = 2130968588;

    public static int fx_grade_glow = 2130968589;

    public static int fx_grade_star = 2130968590;

    public static int fx_grade_wing_left = 2130968591;

    public static int fx_grade_wing_right = 2130968592;

    public static int fx_level_0_star_1 = 2130968593;

    public static int fx_level_0_star_2 = 2130968594;

    public static int fx_level_0_star_3 = 2130968595;

    public static int fx_level_0_star_4 = 2130968596;

    public static int fx_level_0_star_5 = 2130968597;

    public static int fx_level_1_star_1 = 2130968598;

    public static int fx_level_1_star_2 = 2130968599;

    public static int fx_level_1_star_3 = 2130968600;

    public static int fx_level_1_star_4 = 2130968601;

    public static int fx_level_1_star_5 = 2130968602;

    public static int fx_level_2_star_1 = 2130968603;

    public static int fx_level_2_star_2 = 2130968604;

    public static int fx_level_2_star_3 = 2130968605;

    public static int fx_level_2_star_4 = 2130968606;

    public static int fx_level_2_star_5 = 2130968607;

    public static int fx_level_3_star_1 = 2130968608;

    public static int fx_level_3_star_2 = 2130968609;

    public static int fx_level_3_star_3 = 2130968610;

    public static int fx_level_3_star_4 = 2130968611;

    public static int fx_level_3_star_5 = 2130968612;

    public static int fx_level_5_star_1 = 2130968613;

    public static int fx_level_5_star_2 = 2130968614;

    public static int fx_level_5_star_3 = 2130968615;

    public static int fx_level_5_star_4 = 2130968616;

    public static int fx_level_5_star_5 = 2130968617;

    public static int fx_medal_0 = 2130968618;

    public static int fx_medal_1 = 2130968619;

    public static int fx_medal_2 = 2130968620;

    public static int fx_medal_3 = 2130968621;

    public static int fx_medal_4 = 2130968622;

    public static int fx_medal_5 = 2130968623;

    public static int fx_medal_6 = 2130968624;

    public static int fx_medal_left0 = 2130968625;

    public static int fx_medal_left1 = 2130968626;

    public static int fx_medal_left2 = 2130968627;

    public static int fx_medal_left3 = 2130968628;

    public static int fx_medal_left4 = 2130968629;

    public static int fx_medal_left5 = 2130968630;

    public static int fx_medal_left6 = 2130968631;

    public static int fx_medal_right0 = 2130968632;

    public static int fx_medal_right1 = 2130968633;

    public static int fx_medal_right2 = 2130968634;

    public static int fx_medal_right3 = 2130968635;

    public static int fx_medal_right4 = 2130968636;

    public static int fx_medal_right5 = 2130968637;

    public static int fx_medal_right6 = 2130968638;

    public static int fx_mode_bg_1 = 2130968639;

    public static int fx_mode_bg_2 = 2130968640;

    public static int fx_mode_bg_3 = 2130968641;

    public static int fx_mode_bg_4 = 2130968642;

    public static int fx_mode_bg_5 = 2130968643;

    public static int fx_mode_bg_6 = 2130968644;

    public static int fx_mode_bg_7 = 2130968645;

    public static int fx_mode_bg_8 = 2130968646;

    public static int fx_rank_order = 2130968647;

    public static int fx_watchlist_empty = 2130968648;

    public static int fx_workbook_bg_top = 2130968649;

    public static int fx_workbook_bg_top_night = 2130968650;

    public static int ic_launcher_fg = 2130968657;

    public static int pk_coin_bg_match = 2130968671;

    public static int pk_coin_index_bg = 2130968672;

    public static int pk_coin_page_bg_gradient = 2130968673;

    public static int pk_rank_bg_top3 = 2130968674;

    private drawable() {
    }
  }

  public static final class font {
    public static int fx_level_name = 2131034112;

    private font() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131296256;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131361793;

    public static int app_subtitle = 2131361794;

    public static int coin_name = 2131361804;

    public static int disclaimer = 2131361807;

    public static int luck_name = 2131361811;

    public static int peak_challenge_name = 2131361871;

    public static int point_name = 2131361872;

    public static int promoter_name = 2131361873;

    public static int reset_card_name = 2131361876;

    public static int strategy_lib_name = 2131361882;

    public static int vip_name = 2131361888;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_FeiXueTrainer = 2131427338;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 2131558400;

    private xml() {
    }
  }
}
