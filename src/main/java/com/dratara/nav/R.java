package com.dratara.nav;

public final class R {

  private R() { }

  public static final class color {
    public static int background = 2131034141;

    public static int error = 2131034202;

    public static int gas_cheap = 2131034207;

    public static int gas_expensive = 2131034208;

    public static int on_background = 2131034916;

    public static int on_primary = 2131034917;

    public static int on_surface = 2131034918;

    public static int primary = 2131034919;

    public static int primary_variant = 2131034928;

    public static int secondary = 2131034931;

    public static int surface = 2131034936;

    public static int tertiary = 2131034943;

    public static int warning_accident = 2131034948;

    public static int warning_bump = 2131034949;

    public static int warning_hazard = 2131034950;

    public static int warning_police = 2131034951;

    public static int warning_pothole = 2131034952;

    private color() { }
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131165406;

    public static int ic_launcher_foreground = 2131165407;

    private drawable() { }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    private mipmap() { }
  }

  public static final class string {
    public static int add_stop = 2131689499;

    public static int add_stop_title = 2131689500;

    public static int app_desc = 2131689502;

    public static int app_name = 2131689503;

    public static int arrive_by = 2131689505;

    public static int arrive_by_set = 2131689506;

    public static int arriving_destination = 2131689507;

    public static int attribution = 2131689508;

    public static int avoid_ferries = 2131689509;

    public static int avoid_motorways = 2131689510;

    public static int avoid_tolls = 2131689511;

    public static int back = 2131689512;

    public static int back_arrow = 2131689513;

    public static int bump_body = 2131689520;

    public static int bump_crash_sensitivity = 2131689521;

    public static int bump_detected = 2131689522;

    public static int bump_no = 2131689523;

    public static int bump_yes = 2131689524;

    public static int cancel = 2131689532;

    public static int cheap_gas_alert = 2131689536;

    public static int cleanliness = 2131689537;

    public static int clear_data = 2131689538;

    public static int clear_data_confirm = 2131689539;

    public static int close = 2131689541;

    public static int continue_text = 2131689544;

    public static int crash_alert_sms = 2131689545;

    public static int crash_call = 2131689546;

    public static int crash_calling_in = 2131689547;

    public static int crash_detected = 2131689548;

    public static int crash_dismiss = 2131689549;

    public static int crash_need_assistance = 2131689550;

    public static int crash_sms_sent = 2131689551;

    public static int data_sources = 2131689552;

    public static int delete = 2131689555;

    public static int depart_by = 2131689556;

    public static int dist = 2131689557;

    public static int distance_0m = 2131689558;

    public static int distance_km = 2131689559;

    public static int distance_m = 2131689560;

    public static int download = 2131689561;

    public static int download_current_area = 2131689562;

    public static int download_offline_body = 2131689563;

    public static int download_offline_title = 2131689564;

    public static int emergency_contact = 2131689569;

    public static int emergency_contact_desc = 2131689570;

    public static int emergency_contact_hint = 2131689571;

    public static int emergency_contact_placeholder = 2131689572;

    public static int emission_euro4 = 2131689573;

    public static int emission_euro5 = 2131689574;

    public static int emission_euro6 = 2131689575;

    public static int empty_route_response = 2131689576;

    public static int enter_address = 2131689577;

    public static int error_network = 2131689580;

    public static int eta = 2131689581;

    public static int eta_format = 2131689582;

    public static int eta_min = 2131689583;

    public static int ev_charging = 2131689584;

    public static int ev_charging_station = 2131689585;

    public static int exit_hud = 2131689586;

    public static int feels_like = 2131689590;

    public static int finding_routes = 2131689592;

    public static int free = 2131689593;

    public static int free_parking = 2131689594;

    public static int free_spot = 2131689595;

    public static int fuel = 2131689596;

    public static int fuel_consumption = 2131689597;

    public static int fuel_estimate = 2131689598;

    public static int fuel_price_label = 2131689599;

    public static int gas_price_submit = 2131689600;

    public static int gas_stations = 2131689601;

    public static int gps_title = 2131689602;

    public static int gtfs_delete = 2131689603;

    public static int gtfs_download = 2131689604;

    public static int gtfs_download_body = 2131689605;

    public static int gtfs_feed_summary = 2131689606;

    public static int gtfs_import_progress = 2131689607;

    public static int gtfs_no_feeds = 2131689608;

    public static int gtfs_preset_athens = 2131689609;

    public static int gtfs_title = 2131689610;

    public static int hourly_forecast = 2131689612;

    public static int hud = 2131689613;

    public static int hud_dist_km = 2131689614;

    public static int hud_dist_m = 2131689615;

    public static int import_kml = 2131689617;

    public static int import_text = 2131689618;

    public static int kmh = 2131689623;

    public static int kml_error = 2131689624;

    public static int kml_no_files = 2131689625;

    public static int kml_no_placemarks = 2131689626;

    public static int kml_place_fallback = 2131689627;

    public static int kml_reading = 2131689628;

    public static int kml_select_hint = 2131689629;

    public static int layer_3d_buildings = 2131689630;

    public static int layer_parking_spots = 2131689631;

    public static int layer_restriction_zones = 2131689632;

    public static int layer_speed_cameras = 2131689633;

    public static int layer_traffic_flow = 2131689634;

    public static int layer_traffic_incidents = 2131689635;

    public static int layer_transit_stops = 2131689636;

    public static int leave_now = 2131689637;

    public static int legend_3d_buildings = 2131689638;

    public static int legend_ev_charging = 2131689639;

    public static int legend_free_parking = 2131689640;

    public static int legend_gas_station = 2131689641;

    public static int legend_parked_car = 2131689642;

    public static int legend_restriction_zone = 2131689643;

    public static int legend_route_alt = 2131689644;

    public static int legend_route_selected = 2131689645;

    public static int legend_speed_camera = 2131689646;

    public static int legend_speed_colors = 2131689647;

    public static int legend_speed_normal = 2131689648;

    public static int legend_speed_over = 2131689649;

    public static int legend_speed_warn = 2131689650;

    public static int legend_traffic_accident = 2131689651;

    public static int legend_traffic_closure = 2131689652;

    public static int legend_traffic_congestion = 2131689653;

    public static int legend_traffic_roadworks = 2131689654;

    public static int legend_traffic_weather = 2131689655;

    public static int legend_transit_stop = 2131689656;

    public static int lets_go = 2131689657;

    public static int license_plate_title = 2131689658;

    public static int loading = 2131689659;

    public static int low_emission_zone = 2131689660;

    public static int map_layers = 2131689733;

    public static int map_legend = 2131689734;

    public static int my_region = 2131689830;

    public static int nav_info = 2131689831;

    public static int navigate = 2131689832;

    public static int navigation_title = 2131689837;

    public static int next = 2131689839;

    public static int night_mode = 2131689838;

    public static int no_departures = 2131689840;

    public static int no_gps_body = 2131689841;

    public static int no_gps_signal = 2131689842;

    public static int no_offline_regions = 2131689843;

    public static int no_results = 2131689844;

    public static int no_route = 2131689845;

    public static int no_saved_places = 2131689846;

    public static int notif_channel_nav = 2131689848;

    public static int notif_channel_sensor = 2131689849;

    public static int notif_nav_body = 2131689850;

    public static int notif_nav_title = 2131689851;

    public static int notif_sensor_body = 2131689852;

    public static int notif_sensor_title = 2131689853;

    public static int offline_maps = 2131689858;

    public static int ok = 2131689859;

    public static int park_car = 2131689861;

    public static int parked_at = 2131689862;

    public static int parked_car = 2131689863;

    public static int parking_reported = 2131689864;

    public static int parking_spot_sharing = 2131689865;

    public static int permission_accelerometer = 2131689871;

    public static int permission_gps_detail = 2131689872;

    public static int permission_location = 2131689873;

    public static int permission_notifications = 2131689874;

    public static int permission_notifications_detail = 2131689875;

    public static int permission_phone_detail = 2131689876;

    public static int permission_sensors = 2131689877;

    public static int permission_sms = 2131689878;

    public static int permission_sms_detail = 2131689879;

    public static int phone_placeholder = 2131689880;

    public static int plate_digit_hint = 2131689881;

    public static int plate_digit_label = 2131689882;

    public static int plate_electric = 2131689883;

    public static int plate_emission_label = 2131689884;

    public static int plate_hybrid = 2131689885;

    public static int plate_none = 2131689886;

    public static int plate_permit = 2131689887;

    public static int poor_rating_alert = 2131689888;

    public static int price_per_liter = 2131689889;

    public static int price_rating = 2131689890;

    public static int profile_bicycle = 2131689891;

    public static int profile_car = 2131689892;

    public static int profile_ev = 2131689893;

    public static int profile_motorcycle = 2131689894;

    public static int profile_pedestrian = 2131689895;

    public static int profile_transit = 2131689896;

    public static int profile_truck = 2131689897;

    public static int rate = 2131689900;

    public static int rate_station = 2131689901;

    public static int rating_stars = 2131689902;

    public static int recent = 2131689904;

    public static int region_name = 2131689905;

    public static int repeat = 2131689906;

    public static int report = 2131689907;

    public static int report_hazard = 2131689908;

    public static int rerouting = 2131689910;

    public static int restriction_tts_warning = 2131689911;

    public static int restriction_warnings = 2131689912;

    public static int route_alt_label = 2131689913;

    public static int route_distance_time = 2131689914;

    public static int route_fetch_failed = 2131689915;

    public static int route_preferences = 2131689916;

    public static int route_summary = 2131689917;

    public static int route_too_far = 2131689918;

    public static int routing_provider = 2131689919;

    public static int routing_tomtom = 2131689920;

    public static int routing_valhalla = 2131689921;

    public static int save = 2131689922;

    public static int save_place = 2131689923;

    public static int save_track = 2131689924;

    public static int saved_places = 2131689925;

    public static int saved_places_title = 2131689926;

    public static int search_address_hint = 2131689927;

    public static int search_destination_hint = 2131689928;

    public static int search_hint = 2131689929;

    public static int search_location_hint = 2131689930;

    public static int search_poi_loading = 2131689932;

    public static int sensor_sensitivity = 2131689937;

    public static int server_unreachable = 2131689938;

    public static int server_unreachable_msg = 2131689939;

    public static int service = 2131689940;

    public static int set_start_hint = 2131689941;

    public static int set_starting_location = 2131689942;

    public static int settings_title = 2131689943;

    public static int severity_label = 2131689944;

    public static int share = 2131689945;

    public static int share_anonymously = 2131689946;

    public static int share_dest_short = 2131689947;

    public static int share_destination_body = 2131689948;

    public static int share_loc_short = 2131689949;

    public static int share_location_body = 2131689950;

    public static int share_my_destination = 2131689951;

    public static int share_my_location = 2131689952;

    public static int share_my_trip = 2131689953;

    public static int share_trip_body = 2131689954;

    public static int share_trip_short = 2131689955;

    public static int shared_cancel = 2131689956;

    public static int shared_location_body = 2131689957;

    public static int shared_location_title = 2131689958;

    public static int shared_navigate = 2131689959;

    public static int sharing_title = 2131689960;

    public static int simulate = 2131689963;

    public static int skip = 2131689964;

    public static int speed_camera_marker = 2131689965;

    public static int speed_limit = 2131689966;

    public static int speed_limit_warnings = 2131689967;

    public static int speed_warning = 2131689968;

    public static int start_point = 2131689969;

    public static int stop_navigation = 2131689971;

    public static int submit = 2131689972;

    public static int tap_map = 2131689975;

    public static int tap_on_map = 2131689976;

    public static int temp_celsius = 2131689977;

    public static int tile_count = 2131689979;

    public static int tile_progress = 2131689980;

    public static int too_far = 2131689981;

    public static int track_saved = 2131689984;

    public static int track_saved_body = 2131689985;

    public static int traffic_severity_high = 2131689986;

    public static int traffic_severity_medium = 2131689987;

    public static int traffic_source_label = 2131689988;

    public static int transit = 2131689989;

    public static int transit_results = 2131689990;

    public static int transit_summary = 2131689991;

    public static int transport_mode = 2131689992;

    public static int tts_step = 2131689993;

    public static int tts_step_on = 2131689994;

    public static int units_km = 2131689995;

    public static int units_mi = 2131689996;

    public static int units_profile = 2131689997;

    public static int unknown = 2131689998;

    public static int unnamed_station = 2131690000;

    public static int vehicle_profile = 2131690001;

    public static int voice_guidance = 2131690002;

    public static int voice_guidance_title = 2131690003;

    public static int wait_gps = 2131690004;

    public static int waiting_for_gps = 2131690005;

    public static int warning_no = 2131690006;

    public static int warning_osm_source = 2131690007;

    public static int warning_still_there = 2131690008;

    public static int warning_still_there_body = 2131690009;

    public static int warning_type_accident = 2131690010;

    public static int warning_type_bump = 2131690011;

    public static int warning_type_closure = 2131690012;

    public static int warning_type_construction = 2131690013;

    public static int warning_type_crosswalk = 2131689978;

    public static int warning_type_hazard = 2131690014;

    public static int warning_type_label = 2131690015;

    public static int warning_type_police = 2131690016;

    public static int warning_type_pothole = 2131690017;

    public static int warning_type_roadworks = 2131690018;

    public static int warning_type_stop_sign = 2131689982;

    public static int warning_type_traffic_signal = 2131689983;

    public static int warning_user_source = 2131690019;

    public static int warning_yes = 2131690020;

    public static int weather_title = 2131690021;

    public static int weather_unknown = 2131690022;

    public static int welcome_anonymous_relay = 2131690023;

    public static int welcome_anonymous_relay_desc = 2131690024;

    public static int welcome_checkmark = 2131690025;

    public static int welcome_data_sources_body = 2131690026;

    public static int welcome_data_sources_title = 2131690027;

    public static int welcome_emergency_body = 2131690028;

    public static int welcome_emergency_title = 2131690029;

    public static int welcome_lets_go = 2131690030;

    public static int welcome_local_only = 2131690031;

    public static int welcome_local_only_desc = 2131690032;

    public static int welcome_permissions_title = 2131690033;

    public static int welcome_phone_hint = 2131690034;

    public static int welcome_ready_motto = 2131690035;

    public static int welcome_ready_subtitle = 2131690036;

    public static int welcome_ready_title = 2131690037;

    public static int welcome_sensors_body = 2131690038;

    public static int welcome_sensors_title = 2131690039;

    public static int welcome_sharing_body = 2131690040;

    public static int welcome_sharing_title = 2131690041;

    public static int welcome_subtitle = 2131690042;

    public static int welcome_title = 2131690043;

    public static int wind_humidity = 2131690044;

    public static int yes_its_there = 2131690045;

    public static int your_location = 2131690046;

    private string() { }
  }

  public static final class style {
    public static int Theme_GPS = 2131755566;

    private style() { }
  }

  public static final class xml {
    public static int data_extraction_rules = 2131886080;

    public static int network_security_config = 2131886081;

    private xml() { }
  }
}
