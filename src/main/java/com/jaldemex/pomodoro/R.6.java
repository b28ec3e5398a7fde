package com.jaldemex.pomodoro;

// Generated resource class holding the drawable, font, integer and mipmap identifiers.
public final class R {

  public static final class drawable {
    private drawable() {}

    public static int assets_images_focusgrowth_flowers_sunflower_pearl_02 = 2131232005;

    public static int assets_images_focusgrowth_flowers_sunflower_pearl_03 = 2131232006;

    public static int assets_images_focusgrowth_flowers_sunflower_pearl_04 = 2131232007;

    public static int assets_images_focusgrowth_flowers_sunflower_pearl_05 = 2131232008;

    public static int assets_images_focusgrowth_flowers_sunflower_pearl_06 = 2131232009;

    public static int assets_images_focusgrowth_flowers_sunflower_pearl_07 = 2131232010;

    public static int assets_images_focusgrowth_flowers_sunflower_pearl_08 = 2131232011;

    public static int assets_images_focusgrowth_flowers_sunflower_pearl_09 = 2131232012;

    public static int assets_images_focusgrowth_flowers_sunflower_pearl_10 = 2131232013;

    public static int assets_images_focusgrowth_flowers_sunflower_pearl_11 = 2131232014;

    public static int assets_images_focusgrowth_flowers_sunflower_pearl_dew = 2131232015;

    public static int assets_images_focusgrowth_flowers_sunflower_pearl_portrait = 2131232016;

    public static int assets_images_focusgrowth_flowers_sunflower_pearl_portraitdew = 2131232017;

    public static int assets_images_focusgrowth_flowers_tulip_alt_00 = 2131232018;

    public static int assets_images_focusgrowth_flowers_tulip_alt_01 = 2131232019;

    public static int assets_images_focusgrowth_flowers_tulip_alt_02 = 2131232020;

    public static int assets_images_focusgrowth_flowers_tulip_alt_03 = 2131232021;

    public static int assets_images_focusgrowth_flowers_tulip_alt_04 = 2131232022;

    public static int assets_images_focusgrowth_flowers_tulip_alt_05 = 2131232023;

    public static int assets_images_focusgrowth_flowers_tulip_alt_06 = 2131232024;

    public static int assets_images_focusgrowth_flowers_tulip_alt_07 = 2131232025;

    public static int assets_images_focusgrowth_flowers_tulip_alt_08 = 2131232026;

    public static int assets_images_focusgrowth_flowers_tulip_alt_09 = 2131232027;

    public static int assets_images_focusgrowth_flowers_tulip_alt_10 = 2131232028;

    public static int assets_images_focusgrowth_flowers_tulip_alt_11 = 2131232029;

    public static int assets_images_focusgrowth_flowers_tulip_alt_dew = 2131232030;

    public static int assets_images_focusgrowth_flowers_tulip_alt_portrait = 2131232031;

    public static int assets_images_focusgrowth_flowers_tulip_alt_portraitdew = 2131232032;

    public static int assets_images_focusgrowth_flowers_tulip_light_00 = 2131232033;

    public static int assets_images_focusgrowth_flowers_tulip_light_01 = 2131232034;

    public static int assets_images_focusgrowth_flowers_tulip_light_02 = 2131232035;

    public static int assets_images_focusgrowth_flowers_tulip_light_03 = 2131232036;

    public static int assets_images_focusgrowth_flowers_tulip_light_04 = 2131232037;

    public static int assets_images_focusgrowth_flowers_tulip_light_05 = 2131232038;

    public static int assets_images_focusgrowth_flowers_tulip_light_06 = 2131232039;

    public static int assets_images_focusgrowth_flowers_tulip_light_07 = 2131232040;

    public static int assets_images_focusgrowth_flowers_tulip_light_08 = 2131232041;

    public static int assets_images_focusgrowth_flowers_tulip_light_09 = 2131232042;

    public static int assets_images_focusgrowth_flowers_tulip_light_10 = 2131232043;

    public static int assets_images_focusgrowth_flowers_tulip_light_11 = 2131232044;

    public static int assets_images_focusgrowth_flowers_tulip_light_dew = 2131232045;

    public static int assets_images_focusgrowth_flowers_tulip_light_portrait = 2131232046;

    public static int assets_images_focusgrowth_flowers_tulip_light_portraitdew = 2131232047;

    public static int assets_images_focusgrowth_flowers_tulip_pearl_00 = 2131232048;

    public static int assets_images_focusgrowth_flowers_tulip_pearl_01 = 2131232049;

    public static int assets_images_focusgrowth_flowers_tulip_pearl_02 = 2131232050;

    public static int assets_images_focusgrowth_flowers_tulip_pearl_03 = 2131232051;

    public static int assets_images_focusgrowth_flowers_tulip_pearl_04 = 2131232052;

    public static int assets_images_focusgrowth_flowers_tulip_pearl_05 = 2131232053;

    public static int assets_images_focusgrowth_flowers_tulip_pearl_06 = 2131232054;

    public static int assets_images_focusgrowth_flowers_tulip_pearl_07 = 2131232055;

    public static int assets_images_focusgrowth_flowers_tulip_pearl_08 = 2131232056;

    public static int assets_images_focusgrowth_flowers_tulip_pearl_09 = 2131232057;

    public static int assets_images_focusgrowth_flowers_tulip_pearl_10 = 2131232058;

    public static int assets_images_focusgrowth_flowers_tulip_pearl_11 = 2131232059;

    public static int assets_images_focusgrowth_flowers_tulip_pearl_dew = 2131232060;

    public static int assets_images_focusgrowth_flowers_tulip_pearl_portrait = 2131232061;

    public static int assets_images_focusgrowth_flowers_tulip_pearl_portraitdew = 2131232062;

    public static int assets_images_focusgrowth_flowers_violet_alt_00 = 2131232063;

    public static int assets_images_focusgrowth_flowers_violet_alt_01 = 2131232064;

    public static int assets_images_focusgrowth_flowers_violet_alt_02 = 2131232065;

    public static int assets_images_focusgrowth_flowers_violet_alt_03 = 2131232066;

    public static int assets_images_focusgrowth_flowers_violet_alt_04 = 2131232067;

    public static int assets_images_focusgrowth_flowers_violet_alt_05 = 2131232068;

    public static int assets_images_focusgrowth_flowers_violet_alt_06 = 2131232069;

    public static int assets_images_focusgrowth_flowers_violet_alt_07 = 2131232070;

    public static int assets_images_focusgrowth_flowers_violet_alt_08 = 2131232071;

    public static int assets_images_focusgrowth_flowers_violet_alt_09 = 2131232072;

    public static int assets_images_focusgrowth_flowers_violet_alt_10 = 2131232073;

    public static int assets_images_focusgrowth_flowers_violet_alt_11 = 2131232074;

    public static int assets_images_focusgrowth_flowers_violet_alt_dew = 2131232075;

    public static int assets_images_focusgrowth_flowers_violet_alt_portrait = 2131232076;

    public static int assets_images_focusgrowth_flowers_violet_alt_portraitdew = 2131232077;

    public static int assets_images_focusgrowth_flowers_violet_light_00 = 2131232078;

    public static int assets_images_focusgrowth_flowers_violet_light_01 = 2131232079;

    public static int assets_images_focusgrowth_flowers_violet_light_02 = 2131232080;

    public static int assets_images_focusgrowth_flowers_violet_light_03 = 2131232081;

    public static int assets_images_focusgrowth_flowers_violet_light_04 = 2131232082;

    public static int assets_images_focusgrowth_flowers_violet_light_05 = 2131232083;

    public static int assets_images_focusgrowth_flowers_violet_light_06 = 2131232084;

    public static int assets_images_focusgrowth_flowers_violet_light_07 = 2131232085;

    public static int assets_images_focusgrowth_flowers_violet_light_08 = 2131232086;

    public static int assets_images_focusgrowth_flowers_violet_light_09 = 2131232087;

    public static int assets_images_focusgrowth_flowers_violet_light_10 = 2131232088;

    public static int assets_images_focusgrowth_flowers_violet_light_11 = 2131232089;

    public static int assets_images_focusgrowth_flowers_violet_light_dew = 2131232090;

    public static int assets_images_focusgrowth_flowers_violet_light_portrait = 2131232091;

    public static int assets_images_focusgrowth_flowers_violet_light_portraitdew = 2131232092;

    public static int assets_images_focusgrowth_flowers_violet_pearl_00 = 2131232093;

    public static int assets_images_focusgrowth_flowers_violet_pearl_01 = 2131232094;

    public static int assets_images_focusgrowth_flowers_violet_pearl_02 = 2131232095;

    public static int assets_images_focusgrowth_flowers_violet_pearl_03 = 2131232096;

    public static int assets_images_focusgrowth_flowers_violet_pearl_04 = 2131232097;

    public static int assets_images_focusgrowth_flowers_violet_pearl_05 = 2131232098;

    public static int assets_images_focusgrowth_flowers_violet_pearl_06 = 2131232099;

    public static int assets_images_focusgrowth_flowers_violet_pearl_07 = 2131232100;

    public static int assets_images_focusgrowth_flowers_violet_pearl_08 = 2131232101;

    public static int assets_images_focusgrowth_flowers_violet_pearl_09 = 2131232102;

    public static int assets_images_focusgrowth_flowers_violet_pearl_10 = 2131232103;

    public static int assets_images_focusgrowth_flowers_violet_pearl_11 = 2131232104;

    public static int assets_images_focusgrowth_flowers_violet_pearl_dew = 2131232105;

    public static int assets_images_focusgrowth_flowers_violet_pearl_portrait = 2131232106;

    public static int assets_images_focusgrowth_flowers_violet_pearl_portraitdew = 2131232107;

    public static int assets_images_focusgrowth_islet_anemone_alt = 2131232108;

    public static int assets_images_focusgrowth_islet_anemone_light = 2131232109;

    public static int assets_images_focusgrowth_islet_anemone_pearl = 2131232110;

    public static int assets_images_focusgrowth_islet_bellflower_alt = 2131232111;

    public static int assets_images_focusgrowth_islet_bellflower_light = 2131232112;

    public static int assets_images_focusgrowth_islet_bellflower_pearl = 2131232113;

    public static int assets_images_focusgrowth_islet_calla_alt = 2131232114;

    public static int assets_images_focusgrowth_islet_calla_light = 2131232115;

    public static int assets_images_focusgrowth_islet_calla_pearl = 2131232116;

    public static int assets_images_focusgrowth_islet_cosmos_alt = 2131232117;

    public static int assets_images_focusgrowth_islet_cosmos_light = 2131232118;

    public static int assets_images_focusgrowth_islet_cosmos_pearl = 2131232119;

    public static int assets_images_focusgrowth_islet_dahlia_alt = 2131232120;

    public static int assets_images_focusgrowth_islet_dahlia_light = 2131232121;

    public static int assets_images_focusgrowth_islet_dahlia_pearl = 2131232122;

    public static int assets_images_focusgrowth_islet_daisy_alt = 2131232123;

    public static int assets_images_focusgrowth_islet_daisy_light = 2131232124;

    public static int assets_images_focusgrowth_islet_daisy_pearl = 2131232125;

    public static int assets_images_focusgrowth_islet_frangipani_alt = 2131232126;

    public static int assets_images_focusgrowth_islet_frangipani_light = 2131232127;

    public static int assets_images_focusgrowth_islet_frangipani_pearl = 2131232128;

    public static int assets_images_focusgrowth_islet_hibiscus_alt = 2131232129;

    public static int assets_images_focusgrowth_islet_hibiscus_light = 2131232130;

    public static int assets_images_focusgrowth_islet_hibiscus_pearl = 2131232131;

    public static int assets_images_focusgrowth_islet_iris_alt = 2131232132;

    public static int assets_images_focusgrowth_islet_iris_light = 2131232133;

    public static int assets_images_focusgrowth_islet_iris_pearl = 2131232134;

    public static int assets_images_focusgrowth_islet_jasmine_alt = 2131232135;

    public static int assets_images_focusgrowth_islet_jasmine_light = 2131232136;

    public static int assets_images_focusgrowth_islet_jasmine_pearl = 2131232137;

    public static int assets_images_focusgrowth_islet_lavender_alt = 2131232138;

    public static int assets_images_focusgrowth_islet_lavender_light = 2131232139;

    public static int assets_images_focusgrowth_islet_lavender_pearl = 2131232140;

    public static int assets_images_focusgrowth_islet_lily_alt = 2131232141;

    public static int assets_images_focusgrowth_islet_lily_light = 2131232142;

    public static int assets_images_focusgrowth_islet_lily_pearl = 2131232143;

    public static int assets_images_focusgrowth_islet_lotus_alt = 2131232144;

    public static int assets_images_focusgrowth_islet_lotus_light = 2131232145;

    public static int assets_images_focusgrowth_islet_lotus_pearl = 2131232146;

    public static int assets_images_focusgrowth_islet_magnolia_alt = 2131232147;

    public static int assets_images_focusgrowth_islet_magnolia_light = 2131232148;

    public static int assets_images_focusgrowth_islet_magnolia_pearl = 2131232149;

    public static int assets_images_focusgrowth_islet_morning_glory_alt = 2131232150;

    public static int assets_images_focusgrowth_islet_morning_glory_light = 2131232151;

    public static int assets_images_focusgrowth_islet_morning_glory_pearl = 2131232152;

    public static int assets_images_focusgrowth_islet_narcissus_alt = 2131232153;

    public static int assets_images_focusgrowth_islet_narcissus_light = 2131232154;

    public static int assets_images_focusgrowth_islet_narcissus_pearl = 2131232155;

    public static int assets_images_focusgrowth_islet_orange_blossom_alt = 2131232156;

    public static int assets_images_focusgrowth_islet_orange_blossom_light = 2131232157;

    public static int assets_images_focusgrowth_islet_orange_blossom_pearl = 2131232158;

    public static int assets_images_focusgrowth_islet_orchid_alt = 2131232159;

    public static int assets_images_focusgrowth_islet_orchid_light = 2131232160;

    public static int assets_images_focusgrowth_islet_orchid_pearl = 2131232161;

    public static int assets_images_focusgrowth_islet_passion_flower_alt = 2131232162;

    public static int assets_images_focusgrowth_islet_passion_flower_light = 2131232163;

    public static int assets_images_focusgrowth_islet_passion_flower_pearl = 2131232164;

    public static int assets_images_focusgrowth_islet_peony_alt = 2131232165;

    public static int assets_images_focusgrowth_islet_peony_light = 2131232166;

    public static int assets_images_focusgrowth_islet_peony_pearl = 2131232167;

    public static int assets_images_focusgrowth_islet_pomegranate_blossom_alt = 2131232168;

    public static int assets_images_focusgrowth_islet_pomegranate_blossom_light = 2131232169;

    public static int assets_images_focusgrowth_islet_pomegranate_blossom_pearl = 2131232170;

    public static int assets_images_focusgrowth_islet_poppy_alt = 2131232171;

    public static int assets_images_focusgrowth_islet_poppy_light = 2131232172;

    public static int assets_images_focusgrowth_islet_poppy_pearl = 2131232173;

    public static int assets_images_focusgrowth_islet_protea_alt = 2131232174;

    public static int assets_images_focusgrowth_islet_protea_light = 2131232175;

    public static int assets_images_focusgrowth_islet_protea_pearl = 2131232176;

    public static int assets_images_focusgrowth_islet_rose_alt = 2131232177;

    public static int assets_images_focusgrowth_islet_rose_light = 2131232178;

    public static int assets_images_focusgrowth_islet_rose_pearl = 2131232179;

    public static int assets_images_focusgrowth_islet_spider_mum_alt = 2131232180;

    public static int assets_images_focusgrowth_islet_spider_mum_light = 2131232181;

    public static int assets_images_focusgrowth_islet_spider_mum_pearl = 2131232182;

    public static int assets_images_focusgrowth_islet_sunflower_alt = 2131232183;

    public static int assets_images_focusgrowth_islet_sunflower_light = 2131232184;

    public static int assets_images_focusgrowth_islet_sunflower_pearl = 2131232185;

    public static int assets_images_focusgrowth_islet_tulip_alt = 2131232186;

    public static int assets_images_focusgrowth_islet_tulip_light = 2131232187;

    public static int assets_images_focusgrowth_islet_tulip_pearl = 2131232188;

    public static int assets_images_focusgrowth_islet_violet_alt = 2131232189;

    public static int assets_images_focusgrowth_islet_violet_light = 2131232190;

    public static int assets_images_focusgrowth_islet_violet_pearl = 2131232191;

    public static int assets_images_iconcalm = 2131232192;

    public static int assets_images_lakecore = 2131232193;

    public static int assets_images_lakeglow = 2131232194;

    public static int assets_images_lakehorizon = 2131232195;

    public static int assets_images_lakereflection = 2131232196;

    public static int assets_images_lakeripple = 2131232197;

    public static int assets_images_lakeshoreloopposter = 2131232198;

    public static int assets_images_manworkposter = 2131232199;

    public static int assets_images_mobilebackgroundloopv2poster = 2131232200;

    public static int assets_images_mobilebackgroundloopv2posterenhanced = 2131232201;

    public static int assets_images_onboardingconversationground = 2131232202;

    public static int assets_images_onboardingsprout = 2131232203;

    public static int assets_images_onboardingstory1 = 2131232204;

    public static int assets_images_onboardingstory2 = 2131232205;

    public static int assets_images_onboardingstory3 = 2131232206;

    public static int assets_images_quickmoodanxious = 2131232207;

    public static int assets_images_quickmoodlowenergy = 2131232208;

    public static int assets_images_quickmoodscattered = 2131232209;

    public static int assets_images_rain_man_seamless_v2poster = 2131232210;

    public static int assets_images_rain_woman_seamless_v2poster = 2131232211;

    public static int assets_images_readiness_companion = 2131232212;

    public static int assets_images_readiness_companionbadge = 2131232213;

    public static int assets_images_readiness_companionclosed = 2131232214;

    public static int assets_images_readiness_companionpeek = 2131232215;

    public static int assets_images_readiness_companionpeekclosed = 2131232216;

    public static int assets_images_womanworkposter = 2131232217;

    public static int assets_noon3dlive_noonpotdark = 2131232218;

    public static int assets_noon3dlive_noonpotlight = 2131232219;

    public static int assets_noon3dlive_noonstill = 2131232220;

    public static int assets_noonvideo_noonbeam = 2131232221;

    public static int assets_noonvideo_noonblink = 2131232222;

    public static int assets_noonvideo_nooncelebrate = 2131232223;

    public static int assets_noonvideo_noonclose = 2131232224;

    public static int assets_noonvideo_noondown = 2131232225;

    public static int assets_noonvideo_noongaze = 2131232226;

    public static int assets_noonvideo_noonglance = 2131232227;

    public static int assets_noonvideo_noonheed = 2131232228;

    public static int assets_noonvideo_noonidle = 2131232229;

    public static int assets_noonvideo_noonlisten = 2131232230;

    public static int assets_noonvideo_noonlook = 2131232231;

    public static int assets_noonvideo_noonopen = 2131232232;

    public static int assets_noonvideo_noonponder = 2131232233;

    public static int assets_noonvideo_noonread = 2131232234;

    public static int assets_noonvideo_noonregard = 2131232235;

    public static int assets_noonvideo_noonrelax = 2131232236;

    public static int assets_noonvideo_noonrest = 2131232237;

    public static int assets_noonvideo_noonseat = 2131232238;

    public static int assets_noonvideo_noonsmile = 2131232239;

    public static int assets_noonvideo_noonup = 2131232240;

    public static int assets_noonvideo_noonwave = 2131232241;

    public static int assets_noonvideo_noonweekcalm = 2131232242;

    public static int assets_noonvideo_noonweekcalmstill = 2131232243;

    public static int assets_noonvideo_noonweekgift = 2131232244;

    public static int assets_noonvideo_noonweekgiftstill = 2131232245;

    public static int assets_noonvideo_noonweekwave = 2131232246;

    public static int assets_noonvideo_noonweekwavestill = 2131232247;

    public static int ic_launcher_background = 2131232437;

    public static int node_modules_exporouter_assets_arrow_down = 2131232595;

    public static int node_modules_exporouter_assets_arrow_right = 2131232596;

    public static int node_modules_exporouter_assets_checkmark = 2131232597;

    public static int node_modules_exporouter_assets_error = 2131232598;

    public static int node_modules_exporouter_assets_file = 2131232599;

    public static int node_modules_exporouter_assets_forward = 2131232600;

    public static int node_modules_exporouter_assets_pkg = 2131232601;

    public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 2131232602;

    public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 2131232603;

    public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 2131232604;

    public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 2131232605;

    public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 2131232606;

    public static int node_modules_exporouter_assets_sitemap = 2131232607;

    public static int node_modules_exporouter_assets_unmatched = 2131232608;

    public static int notification_icon = 2131232616;

    public static int rn_edit_text_material = 2131232632;

    public static int splashscreen_logo = 2131232647;
  }

  public static final class font {
    private font() {}

    public static int material_community_icons = 2131296256;

    public static int xml_material_community = 2131296258;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427402;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131755008;

    public static int ic_launcher_foreground = 2131755009;

    public static int ic_launcher_monochrome = 2131755010;

    public static int ic_launcher_round = 2131755011;
  }
}
