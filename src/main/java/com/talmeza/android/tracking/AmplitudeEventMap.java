/*
 * Maps the app's tracked actions to the event names reported to Amplitude, and serves that table
 * through one shared instance of the EventMap base class. A static initializer fills a local
 * HashMap with one addSimpleEvent call per entry, wraps it as an unmodifiable map, and only then
 * creates the instance. The base class reaches the table through the overridden events(), which
 * returns that same map on every call. Callers obtain the instance through get(), and the private
 * constructor means the static block is the only place one is created.
 */
package com.talmeza.android.tracking;

import com.solviren.android.common.tracking.EventMap;
import com.solviren.android.common.tracking.TrackingEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no per-instance state: everything it serves lives in the static fields, so every holder of
 * the instance shares one table.
 */
public class AmplitudeEventMap extends EventMap {

    /**
     * Assigned exactly once, at the end of the static block, to an unmodifiable view, so nothing
     * can add, replace or remove entries through this field afterwards. Keys are actions, so one
     * action can have at most one qualifier here.
     */
    private final static Map<TrackingEvent.EventAction, EventQualifier> AMPLITUDE_NAMES_FOR_EVENTS;
    /**
     * The only instance. It is created after the table is assigned and get() returns it unchanged.
     */
    private final static AmplitudeEventMap sInstance;

    static {
        // Working map filled by the calls below. No field refers to it, and once the last entry is
        // added this class only wraps it and never writes to it again.
        Map<TrackingEvent.EventAction, EventQualifier> map = new HashMap<>();

        // App initialization events.
        addSimpleEvent(map, RwEventData.RwEventAction.APP_ACTIVATED, "app_activated");
        // Each call pairs one action constant with a literal name to report. The names are written
        // out rather than derived from the constant, so renaming a constant leaves the reported
        // name unchanged, while editing a string changes what is reported for that action from
        // then on.
        addSimpleEvent(map, RwEventData.RwEventAction.GET_STARTED_PAGE_SHOWN, "get_started_page_shown");

        // App login
        addSimpleEvent(map, RwEventData.RwEventAction.GET_STARTED_CLICKED, "get_started_clicked");
        // The reported name need not follow the constant's word order. EMAIL_SUBMIT_CLICKED maps
        // to email_submit_clicked, but the next line maps EMAIL_CLEAR_CLICKED to
        // clear_email_clicked, so always read the string here instead of building a name from the
        // constant.
        addSimpleEvent(map, RwEventData.RwEventAction.EMAIL_SUBMIT_CLICKED, "email_submit_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.EMAIL_CLEAR_CLICKED, "clear_email_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.EMAIL_ERROR_SHOWN, "email_error_shown");
        addSimpleEvent(map, RwEventData.RwEventAction.CONFIRM_EMAIL_YES_CLICKED, "confirm_email_yes_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.CONFIRM_EMAIL_NO_CLICKED, "confirm_email_no_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.LOGIN_BACK_CLICKED, "login_back_clicked");
        // Show, hide and clear put the verb first: PASSWORD_SHOW_CLICKED reports
        // show_password_clicked and PASSWORD_CLEAR_CLICKED reports clear_password_clicked.
        addSimpleEvent(map, RwEventData.RwEventAction.PASSWORD_SHOW_CLICKED, "show_password_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.PASSWORD_HIDE_CLICKED, "hide_password_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.PASSWORD_CLEAR_CLICKED, "clear_password_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.FORGOT_PASSWORD_CLICKED, "forgot_password_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.LOGIN_SUBMIT_CLICKED, "login_submit_clicked");
        // Success and failure of login, and of account creation below, are separate names rather
        // than one name with a result, because each call here supplies only a name.
        addSimpleEvent(map, RwEventData.RwEventAction.LOGIN_SUCCEEDED, "login_succeeded");
        addSimpleEvent(map, RwEventData.RwEventAction.LOGIN_FAILED, "login_failed");
        addSimpleEvent(map, RwEventData.RwEventAction.CREATE_ACCOUNT_SUBMIT_CLICKED, "create_account_submit_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.CREATE_ACCOUNT_SUCCEEDED, "create_account_succeeded");
        addSimpleEvent(map, RwEventData.RwEventAction.CREATE_ACCOUNT_FAILED, "create_account_failed");

        // GPS dialog events.
        addSimpleEvent(map, RwEventData.RwEventAction.ONBOARDING_GPS_ALLOW_CLICKED, "onboarding_gps_allow_clicked");
        // GPS onboarding names keep the onboarding_gps_ prefix exactly as in the constants.
        addSimpleEvent(map, RwEventData.RwEventAction.ONBOARDING_GPS_SKIP_CLICKED, "onboarding_gps_skip_clicked");

        // Push dialog events.
        addSimpleEvent(map, RwEventData.RwEventAction.ONBOARDING_PUSH_FULL_PAGE_SHOWN, "onboarding_notification_page_shown");
        // Push onboarding constants report "notification" instead of "push".
        // ONBOARDING_PUSH_ALLOW_CLICKED gives onboarding_notification_allow_clicked, and
        // ONBOARDING_PUSH_FULL_PAGE_SHOWN above also drops "full", giving
        // onboarding_notification_page_shown.
        addSimpleEvent(map, RwEventData.RwEventAction.ONBOARDING_PUSH_ALLOW_CLICKED, "onboarding_notification_allow_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.ONBOARDING_PUSH_SKIP_CLICKED, "onboarding_notification_skip_clicked");
        // This name has no onboarding_ prefix, so filtering reported names by that prefix will not
        // pick it up even though it is listed with the push entries.
        addSimpleEvent(map, RwEventData.RwEventAction.PERMISSION_MESSAGE_SHOWN, "permission_message_shown");

        // Upgrade and Price Change prompt events.
        addSimpleEvent(map, RwEventData.RwEventAction.UPGRADE_FULL_PAGE_SHOWN, "upgrade_page_shown");
        // UPGRADE_FULL_PAGE_SHOWN on the line above drops "full" and reports upgrade_page_shown,
        // so it pairs by name with upgrade_page_not_shown here.
        addSimpleEvent(map, RwEventData.RwEventAction.UPGRADE_PAGE_NOT_SHOWN, "upgrade_page_not_shown");
        addSimpleEvent(map, RwEventData.RwEventAction.UPGRADE_FAILED, "upgrade_failed");
        addSimpleEvent(map, RwEventData.RwEventAction.UPGRADE_SUCCEEDED, "upgrade_succeeded");
        // Price-change prompt entries keep the constant's wording, one name per button, all under
        // the price_change_prompt_ prefix.
        addSimpleEvent(map, RwEventData.RwEventAction.PRICE_CHANGE_PROMPT_SHOWN, "price_change_prompt_shown");
        addSimpleEvent(map, RwEventData.RwEventAction.PRICE_CHANGE_PROMPT_OK_CLICKED, "price_change_prompt_ok_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.PRICE_CHANGE_PROMPT_MANAGE_CLICKED, "price_change_prompt_manage_clicked");

        // Navigation drawer events.
        addSimpleEvent(map, RwEventData.RwEventAction.MENU_UPGRADE_TO_PRO_CLICKED, "menu_upgrade_to_pro_clicked");
        // Drawer entries follow one pattern, MENU_X_CLICKED reporting menu_x_clicked in lower
        // case; for example, MENU_PROFILE_CLICKED gives menu_profile_clicked.
        addSimpleEvent(map, RwEventData.RwEventAction.MENU_PROFILE_CLICKED, "menu_profile_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.MENU_PLANNER_CLICKED, "menu_planner_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.MENU_ROUTES_CLICKED, "menu_routes_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.MENU_FAVORITES_CLICKED, "menu_favorites_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.MENU_SCHEDULES_CLICKED, "menu_schedules_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.MENU_HISTORY_CLICKED, "menu_history_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.MENU_SETTINGS_CLICKED, "menu_settings_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.MENU_HELP_CLICKED, "menu_help_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.MENU_SYNC_CLICKED, "menu_sync_clicked");

        // Profile screen events.
        addSimpleEvent(map, RwEventData.RwEventAction.PROFILE_BACK_PRESSED, "profile_back_pressed");
        // Back-press and up-arrow exits stay distinct names, profile_back_pressed and
        // profile_exit_up_clicked. The help and search screens keep the same split below.
        addSimpleEvent(map, RwEventData.RwEventAction.PROFILE_EXIT_UP_CLICKED, "profile_exit_up_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.PROFILE_UPGRADE_TO_PRO_CLICKED, "profile_upgrade_to_pro_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.PROFILE_UPGRADE_INFORMATION_CLICKED, "profile_upgrade_information_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.PROFILE_MANAGE_SUBSCRIPTION_CLICKED, "profile_manage_subscription_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.PROFILE_LOGOUT_CLICKED, "profile_logout_clicked");

        // Refresh Receipt Dialog related events.
        addSimpleEvent(map, RwEventData.RwEventAction.PROFILE_REFRESH_RECEIPT_CLICKED, "profile_refresh_receipt_clicked");
        // ALT_ACCT in the constant is spelled out as alt_account in the reported name. The other
        // refresh-receipt entries keep the constant's words.
        addSimpleEvent(map, RwEventData.RwEventAction.REFRESH_RECEIPT_ALT_ACCT_MESSAGE_SHOWN, "refresh_receipt_alt_account_message_shown");
        addSimpleEvent(map, RwEventData.RwEventAction.REFRESH_RECEIPT_UNREGISTERED_MESSAGE_SHOWN, "refresh_receipt_unregistered_message_shown");
        addSimpleEvent(map, RwEventData.RwEventAction.REFRESH_RECEIPT_NO_ALT_MESSAGE_SHOWN, "refresh_receipt_no_alt_message_shown");
        addSimpleEvent(map, RwEventData.RwEventAction.REFRESH_RECEIPT_LOGOUT_CLICKED, "refresh_receipt_logout_clicked");

        // Order Stops events.
        addSimpleEvent(map, RwEventData.RwEventAction.ORDER_STOPS_EXIT_UP_CLICKED, "order_stops_exit_up_clicked");
        // Order-stops entries report with the order_stops_ prefix, the confirm dialogs adding yes
        // or no at the end.
        addSimpleEvent(map, RwEventData.RwEventAction.ORDER_STOPS_MANUAL_ORDER_CLICKED, "order_stops_manual_order_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.ORDER_STOPS_CONFIRM_MANUAL_ORDER_YES_CLICKED, "order_stops_confirm_manual_order_yes_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.ORDER_STOPS_CONFIRM_MANUAL_ORDER_NO_CLICKED, "order_stops_confirm_manual_order_no_clicked");
        // Unlike its neighbours, this action reports the short name optimize_clicked with no
        // order_stops_ prefix, so a search for order_stops_ names misses it.
        addSimpleEvent(map, RwEventData.RwEventAction.ORDER_STOPS_OPTIMIZE_CLICKED, "optimize_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.ORDER_STOPS_CONFIRM_OPTIMIZATION_YES_CLICKED, "order_stops_confirm_optimization_yes_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.ORDER_STOPS_CONFIRM_OPTIMIZATION_NO_CLICKED, "order_stops_confirm_optimization_no_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.ORDER_STOPS_CALCULATE_CLICKED, "order_stops_calculate_clicked");

        // Logout related events.
        addSimpleEvent(map, RwEventData.RwEventAction.LOGOUT_CONFIRM_CLICKED, "logout_yes_clicked");
        // Confirm and cancel constants report yes and no names: LOGOUT_CONFIRM_CLICKED gives
        // logout_yes_clicked and LOGOUT_CANCEL_CLICKED gives logout_no_clicked. The delete-account
        // entries further down follow the same rule.
        addSimpleEvent(map, RwEventData.RwEventAction.LOGOUT_CANCEL_CLICKED, "logout_no_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.HELP_BACK_PRESSED, "help_back_pressed");
        addSimpleEvent(map, RwEventData.RwEventAction.HELP_EXIT_UP_CLICKED, "help_exit_up_clicked");

        // Help screen events.
        addSimpleEvent(map, RwEventData.RwEventAction.HELP_VIEW_GUIDE_CLICKED, "help_guide_clicked");
        // HELP_VIEW_GUIDE_CLICKED on the line above reports help_guide_clicked, dropping "view".
        // The other help entries keep the constant's words under help_.
        addSimpleEvent(map, RwEventData.RwEventAction.HELP_MANAGE_SUBSCRIPTION_CLICKED, "help_manage_subscription_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.HELP_CONTACT_SUPPORT_CLICKED, "help_contact_support_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.HELP_SEND_DIAGNOSTICS_CLICKED, "help_send_diagnostics_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.HELP_REFRESH_PUSH_CLICKED, "help_refresh_push_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.HELP_DELETE_ACCOUNT_CLICKED, "help_delete_account_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.HELP_LOGOUT_CLICKED, "help_logout_clicked");

        // Delete Account related events.
        addSimpleEvent(map, RwEventData.RwEventAction.DELETE_ACCOUNT_CONFIRM_CLICKED, "delete_account_yes_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.DELETE_ACCOUNT_CANCEL_CLICKED, "delete_account_no_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.DELETE_ACCOUNT_COMPLETED, "delete_account_completed");

        // Action picker events.
        addSimpleEvent(map, RwEventData.RwEventAction.ACTION_PICKER_DISMISSED, "action_picker_dismissed");
        addSimpleEvent(map, RwEventData.RwEventAction.ACTION_PICKER_CLOSE_CLICKED, "action_picker_close_clicked");
        // Picker entries mostly report action_picker_ first, then the object (route, history,
        // favorite, stop or schedule), then the button. For example,
        // ROUTE_ACTION_PICKER_DELETE_CLICKED gives action_picker_route_delete_clicked.
        addSimpleEvent(map, RwEventData.RwEventAction.ROUTE_ACTION_PICKER_DELETE_CLICKED, "action_picker_route_delete_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.ROUTE_ACTION_PICKER_EDIT_CLICKED, "action_picker_route_edit_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.ROUTE_ACTION_PICKER_MARK_FIRST_CLICKED, "action_picker_route_mark_first_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.ROUTE_ACTION_PICKER_MARK_FINAL_CLICKED, "action_picker_route_mark_final_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.ROUTE_ACTION_PICKER_UNMARK_FIRST_CLICKED, "action_picker_route_unmark_first_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.ROUTE_ACTION_PICKER_UNMARK_FINAL_CLICKED, "action_picker_route_unmark_final_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.ROUTE_ACTION_PICKER_SHARE_CLICKED, "action_picker_route_share_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.ROUTE_ACTION_PICKER_DISPLAY_CLICKED, "action_picker_route_display_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.ROUTE_ACTION_PICKER_OPEN_IN_PLANNER_CLICKED, "action_picker_route_open_in_planner_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.ROUTE_ACTION_PICKER_COPY_CLICKED, "action_picker_route_copy_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.ROUTE_ACTION_PICKER_COPY_AND_OPEN_CLICKED, "action_picker_route_copy_and_open_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.ROUTE_ACTION_PICKER_UPDATE_START_CLICKED, "action_picker_route_update_start_clicked");
        // The navigate entries name the target instead of the object: route navigation reports
        // action_picker_navigate_to_route_start_clicked and stop navigation reports
        // action_picker_navigate_to_stop_clicked.
        addSimpleEvent(map, RwEventData.RwEventAction.ROUTE_ACTION_PICKER_NAVIGATE_CLICKED, "action_picker_navigate_to_route_start_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.HISTORY_ACTION_PICKER_DELETE_CLICKED, "action_picker_history_delete_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.HISTORY_ACTION_PICKER_EDIT_CLICKED, "action_picker_history_edit_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.FAVORITE_ACTION_PICKER_DELETE_CLICKED, "action_picker_favorite_delete_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.FAVORITE_ACTION_PICKER_EDIT_CLICKED, "action_picker_favorite_edit_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.FAVORITE_ACTION_PICKER_REMOVE_FROM_ROUTE_CLICKED, "action_picker_favorite_remove_from_route_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.FAVORITE_ACTION_PICKER_ADD_TO_ROUTE_CLICKED, "action_picker_favorite_add_to_route_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.FAVORITE_ACTION_PICKER_MANAGE_HOURS_CLICKED, "action_picker_favorite_manage_hours_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.FAVORITE_ACTION_PICKER_VIEW_HISTORY_CLICKED, "action_picker_favorite_view_history_clicked");
        // The VIEW_ in this constant does not appear in the reported name
        // action_picker_favorite_relocate_map_pin_clicked.
        addSimpleEvent(map, RwEventData.RwEventAction.FAVORITE_ACTION_PICKER_VIEW_RELOCATE_MAP_PIN_CLICKED, "action_picker_favorite_relocate_map_pin_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.STOP_ACTION_PICKER_DELETE_CLICKED, "action_picker_stop_delete_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.STOP_ACTION_PICKER_EDIT_CLICKED, "action_picker_stop_edit_clicked");
        // SCHED is spelled out as schedule in the reported names of this line and the next.
        addSimpleEvent(map, RwEventData.RwEventAction.STOP_ACTION_PICKER_ADD_SCHED_CLICKED, "action_picker_stop_add_schedule_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.STOP_ACTION_PICKER_REMOVE_SCHED_CLICKED, "action_picker_stop_remove_schedule_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.STOP_ACTION_PICKER_CALL_PHONE_CLICKED, "action_picker_stop_call_phone_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.STOP_ACTION_PICKER_SEND_TEXT_CLICKED, "action_picker_stop_send_text_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.STOP_ACTION_PICKER_GLYMPSE_CLICKED, "action_picker_stop_share_glympse_clicked");
        // Check-in and restore drop the object part and report action_picker_check_in_clicked and
        // action_picker_restore_clicked, so they do not group with the action_picker_stop_ names.
        addSimpleEvent(map, RwEventData.RwEventAction.STOP_ACTION_PICKER_CHECK_IN_CLICKED, "action_picker_check_in_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.STOP_ACTION_PICKER_NAVIGATE_CLICKED, "action_picker_navigate_to_stop_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.STOP_ACTION_PICKER_RESTORE_CLICKED, "action_picker_restore_clicked");
        // DROP_STOP_ADD becomes set_drop_stop, DROP_STOP_REMOVE becomes remove_drop_stop and
        // ADD_FAVORITE becomes save_favorite in the reported names.
        addSimpleEvent(map, RwEventData.RwEventAction.STOP_ACTION_PICKER_DROP_STOP_ADD_CLICKED, "action_picker_stop_set_drop_stop_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.STOP_ACTION_PICKER_DROP_STOP_REMOVE_CLICKED, "action_picker_stop_remove_drop_stop_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.STOP_ACTION_PICKER_ADD_FAVORITE_CLICKED, "action_picker_stop_save_favorite_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.STOP_ACTION_PICKER_VIEW_FAVORITE_CLICKED, "action_picker_stop_view_favorite_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.STOP_ACTION_PICKER_VIEW_CLICKED, "action_picker_stop_view_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.SCHEDULE_ACTION_PICKER_DELETE_CLICKED, "action_picker_schedule_delete_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.SCHEDULE_ACTION_PICKER_EDIT_CLICKED, "action_picker_schedule_edit_clicked");

        // Nav notification events.
        addSimpleEvent(map, RwEventData.RwEventAction.NAV_NOTIFICATION_EXIT_CLICKED, "nav_notification_exit_clicked");
        // Each notification button keeps its constant in lower case: NAV_NOTIFICATION_X_CLICKED
        // reports nav_notification_x_clicked.
        addSimpleEvent(map, RwEventData.RwEventAction.NAV_NOTIFICATION_PREV_CLICKED, "nav_notification_prev_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.NAV_NOTIFICATION_NEXT_CLICKED, "nav_notification_next_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.NAV_NOTIFICATION_CHECK_CLICKED, "nav_notification_check_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.NAV_NOTIFICATION_NAV_CLICKED, "nav_notification_nav_clicked");

        // Nav Settings events.
        addSimpleEvent(map, RwEventData.RwEventAction.NAV_SETTINGS_PAGE_SHOWN, "nav_settings_page_shown");
        addSimpleEvent(map, RwEventData.RwEventAction.NAV_SETTINGS_NAVIGATE_CLICKED, "nav_settings_navigate_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.NAV_SETTINGS_HELP_CLICKED, "nav_settings_help_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.NAV_SETTINGS_EXIT_UP_CLICKED, "nav_settings_exit_up_clicked");

        // External navigation events.
        addSimpleEvent(map, RwEventData.RwEventAction.EXTERNAL_NAVIGATION_APP_LAUNCHED, "external_nav_app_launched");
        // EXTERNAL_NAVIGATION is shortened to external_nav in these names, and UNABLE_TO_LAUNCH on
        // the next line reports launch_error.
        addSimpleEvent(map, RwEventData.RwEventAction.EXTERNAL_NAVIGATION_APP_NOT_INSTALLED, "external_nav_app_not_installed");
        addSimpleEvent(map, RwEventData.RwEventAction.EXTERNAL_NAVIGATION_APP_UNABLE_TO_LAUNCH, "external_nav_app_launch_error");

        // Route completion event.
        addSimpleEvent(map, RwEventData.RwEventAction.ROUTE_COMPLETED, "route_all_stops_checked_in");

        // Long press primary marker menu events.
        addSimpleEvent(map, RwEventData.RwEventAction.MAP_LONG_PRESSED, "map_long_pressed");
        // The three popup buttons share the long_press_popup_ prefix, which differs from the
        // map_long_pressed name on the line above.
        addSimpleEvent(map, RwEventData.RwEventAction.LONG_PRESS_POPUP_UPDATE_START_CLICKED, "long_press_popup_update_start_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.LONG_PRESS_POPUP_SAVE_FAVORITE_CLICKED, "long_press_popup_save_favorite_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.LONG_PRESS_POPUP_ADD_STOP_CLICKED, "long_press_popup_add_stop_clicked");

        // Search screen events.
        addSimpleEvent(map, RwEventData.RwEventAction.SEARCH_SCREEN_EXIT_UP_CLICKED, "search_screen_exit_up_clicked");
        // Search screen entries keep the constant's words under search_screen_, including separate
        // names for back press, up arrow and exit.
        addSimpleEvent(map, RwEventData.RwEventAction.SEARCH_SCREEN_BACK_PRESSED, "search_screen_back_pressed");
        addSimpleEvent(map, RwEventData.RwEventAction.SEARCH_SCREEN_EXIT_CLICKED, "search_screen_exit_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.SEARCH_SCREEN_SETTINGS_CLICKED, "search_screen_settings_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.SEARCH_SCREEN_CONFIRM_CLICKED, "search_screen_confirm_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.SEARCH_SCREEN_ADD_STOP_CLICKED, "search_screen_add_stop_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.SEARCH_SCREEN_ADD_FAVORITE_CLICKED, "search_screen_add_favorite_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.SEARCH_SCREEN_UPDATE_START_CLICKED, "search_screen_update_start_clicked");

        // Planner events.
        addSimpleEvent(map, RwEventData.RwEventAction.PLANNER_SEARCH_CLICKED, "planner_search_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.PLANNER_NEW_ROUTE_CLICKED, "planner_new_route_clicked");
        // The planner's order-stops button reports order_stops_clicked without the planner_
        // prefix, and its error message is order_stops_error_message_shown, so by name both group
        // with the order-stops entries rather than the planner ones.
        addSimpleEvent(map, RwEventData.RwEventAction.PLANNER_ORDER_STOPS_CLICKED, "order_stops_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.PLANNER_ORDER_STOPS_ERROR_MESSAGE_SHOWN, "order_stops_error_message_shown");
        addSimpleEvent(map, RwEventData.RwEventAction.PLANNER_ROUTE_INFO_CLICKED, "planner_route_info_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.PLANNER_SELECT_ALL_CLICKED, "planner_select_all_clicked");

        // Planner menu events.
        addSimpleEvent(map, RwEventData.RwEventAction.PLANNER_MENU_MULTI_SELECT_STOPS_CLICKED, "planner_menu_multi_select_stops_clicked");
        // Planner menu entries keep the constant's words under planner_menu_.
        addSimpleEvent(map, RwEventData.RwEventAction.PLANNER_MENU_MULTI_SELECT_FAVORITES_CLICKED, "planner_menu_multi_select_favorites_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.PLANNER_MENU_FILTER_MAP_PINS_CLICKED, "planner_menu_filter_map_pins_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.PLANNER_MENU_SHOW_ROUTE_INFO_CLICKED, "planner_menu_show_route_info_clicked");

        // New Route screen events.
        addSimpleEvent(map, RwEventData.RwEventAction.NEW_ROUTE_EXIT_UP_CLICKED, "new_route_exit_up_clicked");
        // BLANK_ROUTE, COPY_ACTIVE_ROUTE and OPEN_RECENT_ROUTE lose "route" in the reported names,
        // for example new_route_create_blank_clicked.
        addSimpleEvent(map, RwEventData.RwEventAction.NEW_ROUTE_CREATE_BLANK_ROUTE_CLICKED, "new_route_create_blank_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.NEW_ROUTE_CREATE_COPY_ACTIVE_ROUTE_CLICKED, "new_route_create_copy_active_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.NEW_ROUTE_OPEN_RECENT_ROUTE_CLICKED, "new_route_open_recent_clicked");

        // Account limit abd User Logout events.
        addSimpleEvent(map, RwEventData.RwEventAction.ACCOUNT_LIMIT_DIALOG_SHOWN, "account_limit_message_shown");
        // ACCOUNT_LIMIT_DIALOG_SHOWN on the line above reports account_limit_message_shown, with
        // "dialog" becoming "message".
        addSimpleEvent(map, RwEventData.RwEventAction.USER_LOGGED_OUT, "user_logged_out");

        // History screen events.
        addSimpleEvent(map, RwEventData.RwEventAction.HISTORY_EDIT_CANCEL_CLICKED, "history_edit_cancel_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.HISTORY_EDIT_DONE_CLICKED, "history_edit_done_clicked");

        // Shutdown prompt events.
        addSimpleEvent(map, RwEventData.RwEventAction.SHUT_DOWN_EXIT_CLICKED, "exit_prompt_exit_clicked");
        // SHUT_DOWN constants report under exit_prompt_, so SHUT_DOWN_EXIT_CLICKED gives
        // exit_prompt_exit_clicked and SHUT_DOWN_CANCEL_CLICKED gives exit_prompt_cancel_clicked.
        addSimpleEvent(map, RwEventData.RwEventAction.SHUT_DOWN_CANCEL_CLICKED, "exit_prompt_cancel_clicked");

        // Check In Dialog route.
        addSimpleEvent(map, RwEventData.RwEventAction.CHECKIN_SIGN_CLICKED, "checkin_sign_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.CHECKIN_TAKE_PHOTO_CLICKED, "checkin_take_photo_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.CHECKIN_BROWSE_PHOTO_CLICKED, "checkin_browse_photo_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.CHECKIN_ADD_ANOTHER_CLICKED, "checkin_add_another_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.CHECKIN_ADD_ANOTHER_CANCEL_CLICKED, "checkin_add_another_cancel_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.CHECKIN_CANCEL_CLICKED, "checkin_cancel_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.CHECKIN_DONE_CLICKED, "checkin_done_clicked");
        // The signature and photo error names insert "save", and BROWSE_ERROR two lines down
        // reports checkin_no_chooser_error_shown. The other check-in entries keep the constant's
        // words.
        addSimpleEvent(map, RwEventData.RwEventAction.CHECKIN_SIGNATURE_ERROR_SHOWN, "checkin_save_signature_error_shown");
        addSimpleEvent(map, RwEventData.RwEventAction.CHECKIN_PHOTO_ERROR_SHOWN, "checkin_save_photo_error_shown");
        addSimpleEvent(map, RwEventData.RwEventAction.CHECKIN_NO_CAMERA_ERROR_SHOWN, "checkin_no_camera_error_shown");
        addSimpleEvent(map, RwEventData.RwEventAction.CHECKIN_CAMERA_PERMISSION_ERROR_SHOWN, "checkin_camera_permission_error_shown");
        addSimpleEvent(map, RwEventData.RwEventAction.CHECKIN_BROWSE_ERROR_SHOWN, "checkin_no_chooser_error_shown");

        // App rating events.
        addSimpleEvent(map, RwEventData.RwEventAction.ROUTE_COMPLETE_RATE_PROMPT_SHOWN, "route_completed_rate_prompt_shown");
        // ROUTE_COMPLETE_RATE_PROMPT_SHOWN on the line above reports
        // route_completed_rate_prompt_shown. The button entries share rate_prompt_.
        addSimpleEvent(map, RwEventData.RwEventAction.RATE_PROMPT_RATE_CLICKED, "rate_prompt_rate_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.RATE_PROMPT_HAVE_FEEDBACK_CLICKED, "rate_prompt_have_feedback_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.RATE_PROMPT_ASK_LATER_CLICKED, "rate_prompt_ask_later_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.RATE_PROMPT_CLOSE_CLICKED, "rate_prompt_close_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.UNCONDITIONAL_REVIEW_FLOW_COMPLETED, "unconditional_review_flow_completed");
        addSimpleEvent(map, RwEventData.RwEventAction.UNCONDITIONAL_REVIEW_FLOW_FAILED, "unconditional_review_flow_failed");

        // Feedback Eggo events.
        addSimpleEvent(map, RwEventData.RwEventAction.FEEDBACK_EGGO_SHOWN, "on_launch_feedback_eggo_shown");
        // FEEDBACK_EGGO_SHOWN on the line above is the only eggo entry with an extra prefix,
        // on_launch_feedback_eggo_shown. The rest start with feedback_eggo_.
        addSimpleEvent(map, RwEventData.RwEventAction.FEEDBACK_EGGO_POSITIVE_CLICKED, "feedback_eggo_positive_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.FEEDBACK_EGGO_NEUTRAL_CLICKED, "feedback_eggo_neutral_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.FEEDBACK_EGGO_NEGATIVE_CLICKED, "feedback_eggo_negative_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.FEEDBACK_EGGO_CLOSE_CLICKED, "feedback_eggo_close_clicked");
        // Follow-up buttons put the first choice before the button, so
        // FEEDBACK_EGGO_POSITIVE_RATE_CLICKED gives feedback_eggo_positive_rate_clicked.
        addSimpleEvent(map, RwEventData.RwEventAction.FEEDBACK_EGGO_POSITIVE_RATE_CLICKED, "feedback_eggo_positive_rate_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.FEEDBACK_EGGO_POSITIVE_LATER_CLICKED, "feedback_eggo_positive_later_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.FEEDBACK_EGGO_POSITIVE_CLOSE_CLICKED, "feedback_eggo_positive_close_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.FEEDBACK_EGGO_NEGATIVE_SEND_EMAIL_CLICKED, "feedback_eggo_negative_send_email_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.FEEDBACK_EGGO_NEGATIVE_CLOSE_CLICKED, "feedback_eggo_negative_close_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.FEEDBACK_EGGO_NEUTRAL_SEND_EMAIL_CLICKED, "feedback_eggo_neutral_send_email_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.FEEDBACK_EGGO_NEUTRAL_CLOSE_CLICKED, "feedback_eggo_neutral_close_clicked");
        addSimpleEvent(map, RwEventData.RwEventAction.FEEDBACK_EGGO_DISMISSED, "feedback_eggo_dismissed");
        addSimpleEvent(map, RwEventData.RwEventAction.FEEDBACK_EGGO_CRASH_SKIPPED, "feedback_eggo_crash_skipped");

        // Google Play Purchase updates.
        addSimpleEvent(map, RwEventData.RwEventAction.PURCHASES_RESPONSE_RECEIVED_FROM_PLAY, "play_billing_purchases_received");

        // TalmeZa API Requests Failed.
        addSimpleEvent(map, RwEventData.RwEventAction.PING_REQUEST_FAILED, "location_reporting_failed");
        // PING_REQUEST_FAILED on the line above reports location_reporting_failed, and
        // PURCHASES_RESPONSE_RECEIVED_FROM_PLAY before it reports play_billing_purchases_received.
        // The request failures from here on keep the constant's words.
        addSimpleEvent(map, RwEventData.RwEventAction.SYNC_REQUEST_FAILED, "sync_request_failed");
        addSimpleEvent(map, RwEventData.RwEventAction.OPTIMIZE_REQUEST_FAILED, "optimize_request_failed");
        addSimpleEvent(map, RwEventData.RwEventAction.SEARCH_AHEAD_REQUEST_FAILED, "search_ahead_request_failed");
        addSimpleEvent(map, RwEventData.RwEventAction.SEARCH_REQUEST_FAILED, "search_request_failed");
        addSimpleEvent(map, RwEventData.RwEventAction.GET_USER_REQUEST_FAILED, "get_user_request_failed");
        addSimpleEvent(map, RwEventData.RwEventAction.PUSH_TOKEN_UPDATE_REQUEST_FAILED, "push_token_update_request_failed");
        addSimpleEvent(map, RwEventData.RwEventAction.PUSH_TOKEN_DELETE_REQUEST_FAILED, "push_token_delete_request_failed");
        addSimpleEvent(map, RwEventData.RwEventAction.REFRESH_TOKEN_REQUEST_FAILED, "refresh_token_request_failed");
        addSimpleEvent(map, RwEventData.RwEventAction.DELETE_ACCOUNT_REQUEST_FAILED, "delete_account_request_failed");

        // Crash event.
        addSimpleEvent(map, RwEventData.RwEventAction.APP_CRASHED, "app_crashed");

        // Wrapping makes put or remove through AMPLITUDE_NAMES_FOR_EVENTS throw
        // UnsupportedOperationException. The view reads through to map, which this class never
        // writes after this point, so the table is fixed from here on.
        AMPLITUDE_NAMES_FOR_EVENTS = Collections.unmodifiableMap(map);

        // Created only after the table is assigned, so if the base-class constructor reaches
        // events() it already gets the full map rather than null. The JVM runs this block once,
        // under its class-initialization lock, so every thread sees the same instance and table.
        sInstance = new AmplitudeEventMap();
    }

    /**
     * Returns the single instance. The first call triggers the static block if the class is not
     * yet initialized, so the table is complete before any caller holds the instance.
     */
    public static AmplitudeEventMap get() {
        return sInstance;
    }

    /**
     * Construction shouldn't be allowed.
     */
    private AmplitudeEventMap() {
    }

    /**
     * Hands the base class the shared unmodifiable table itself on every call rather than building
     * a new one, so repeated calls return the same object. An action with no addSimpleEvent call
     * above has no entry, so a lookup for it finds nothing.
     */
    @Override
    protected Map<? extends TrackingEvent.EventAction, EventQualifier> events() {
        return AMPLITUDE_NAMES_FOR_EVENTS;
    }
}
