/*
 * Holds the server endpoint addresses the app calls, all built from one base address when the
 * class is first loaded. Each field adds one "action=" value to that shared prefix, and callers
 * read the fields directly when they build requests.
 */
package com.elrorel.base;

public class ApiUrls {
    /**
     * The server root comes from the "elrorel.server" system property, with a built-in default
     * when the property is absent. The trailing "&" lets each endpoint below simply append its
     * action parameter.
     */
    static String baseUrl = System.getProperty("elrorel.server", "https://www.orders-service.example") + "/customer/Appfunctions_API_1_0_4.php?from=DC&";

    /**
     * These strings are joined once, during class initialisation, so assigning a new baseUrl later
     * does not change any of them.
     */
    public static String loginUrl = baseUrl + "action=login";
    public static String registerUrl = baseUrl + "action=register";
    public static String referralAddUrl = baseUrl + "action=referraladd";
    public static String referralListUrl = baseUrl + "action=referral_list";
    public static String calculatorFieldUrl = baseUrl + "action=calculatorfield";
    public static String urgencyUrl = baseUrl + "action=geturgency";
    public static String priceCalculatorUrl = baseUrl + "action=pricecalcuter";
    public static String orderNowUrl = baseUrl + "action=order_now_app";
    public static String orderConfirmUrl = baseUrl + "action=order_confirm";
    public static String orderListUrl = baseUrl + "action=order_list";
    public static String orderDetailsUrl = baseUrl + "action=order_details";
    public static String profileUpdateUrl = baseUrl + "action=profile_update";
    public static String forgotPasswordUrl = baseUrl + "action=forgot_password";
    public static String forgotPasswordCodeVerifyUrl = baseUrl + "action=forgot_password_code_verify";
    public static String forgotPasswordChangeUrl = baseUrl + "action=forgot_password_change";
    public static String chatOrderIdAndCodeListUrl = baseUrl + "action=chat_orderid_and_code_list";
    public static String chatHistoryUrl = baseUrl + "action=chat_history";
    public static String chatInsertUrl = baseUrl + "action=chat_insert";
    public static String loginDashboardUrl = baseUrl + "action=login_deshbord";
    public static String defaultDataUrl = baseUrl + "action=default_data";
    public static String requestCallBackUrl = baseUrl + "action=request_call_back";
    public static String chatNotificationUrl = baseUrl + "action=chat_notification";
    public static String deviceDetailUrl = baseUrl + "action=device_detail";
    public static String logoutUrl = baseUrl + "action=logout";
    public static String documentDownloadNotifyUrl = baseUrl + "action=document_download_notify";

}
