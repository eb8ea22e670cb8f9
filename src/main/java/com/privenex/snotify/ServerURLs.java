/*
 * Holds three environment base addresses and the relative endpoint paths of the app server's API.
 */
package com.privenex.snotify;

public class ServerURLs {
    /**
     * All three bases hold the same address. Each ends in a slash and no path starts with one, so
     * plain concatenation joins them with a single separator.
     */
    public static String SERVER_PRO = "https://ws.notifier-service.example/api/";
    public static String SERVER_PRE= "https://ws.notifier-service.example/api/";
    public static String SERVER_INT = "https://ws.notifier-service.example/api/";

    /**
     * The fields are public, static and not final, so any code can reassign them at runtime.
     */
    public static String REGISTER = "auth/register";
    public static String LOGIN = "user/info";
    public static String VALIDATE = "auth/validate";
    public static String UPDATE_USER = "user/update";
    public static String GET_USERS = "user/list";
    /**
     * Shares its path with UPDATE_USER, so the notification id goes to the same endpoint as user
     * updates.
     */
    public static String REGISTER_NOTIFICATIONS = "user/update";
    public static String UPLOAD_PHOTO = "user/photo/upload";
    public static String RESEND_CODE = "auth/recover";
    public static String RESEND_EMAIL_CODE = "user/validate/mail/resend";
    public static String SUBSCRIBE = "user/suscribe";
    public static String UNSUBSCRIBE = "user/unsuscribe";
    public static String GET_SUBSCRIPTIONS = "notifier/list";
    public static String GET_CATEGORIES = "category/list";
    public static String UPDATE_FAVORITE = "notifier/favorite";
    public static String UPDATE_ADDS = "notifier/adds";
    public static String UPDATE_SCORE = "notifier/score";
    public static String GET_MESSAGES = "message/list";
    public static String RESTORE_MESSAGES = "message/recover";
    public static String GET_ADMIN_MESSAGES = "message/list/admin";
    public static String MESSAGE_READ = "message/read";
    public static String ADMIN_MESSAGE_READ = "message/read/admin";
    public static String MESSAGE_RECEIVED = "message/received";
    public static String ADMIN_MESSAGE_RECEIVED = "message/received/admin";
    public static String MESSAGE_FAVORITES = "message/set/favorite";
    public static String MESSAGE_FAVORITE = "message/favorite";
    public static String MESSAGE_DELETE = "message/delete";
    public static String ADMIN_MESSAGE_DELETE = "message/delete/admin";
    public static String MESSAGE_SEND = "message/send";
    public static String ADMIN_MESSAGE_SEND = "message/send/admin";
    public static String GET_PROXIMITY_MESSAGES = "message/proximity";
}
