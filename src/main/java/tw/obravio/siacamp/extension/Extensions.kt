/*
 * Stores the app's user, display, FCM-topic and web-view settings as key-value pairs in one
 * private SharedPreferences file named "user_mem". Each key has a getter and usually a setter, and
 * the getters fall back to a built-in default when the key is absent. Several check functions read
 * a stored comma-separated list and report whether a given URL contains any of its non-blank
 * entries; the failing-URL regex check builds a pattern from a stored alternation instead. Date,
 * hashing, URL-encoding, network and Play Services helpers at the end are used by some of the
 * settings functions, such as genDeviceKey and isDoneVerifyLatestAppVersion. Because every
 * function reopens the same file by name and key, a getter and its setter must use identical key
 * strings.
 */
package tw.obravio.siacamp.extension

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import java.math.BigInteger
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.UUID

/**
 * An empty string means no device key has been stored yet; the elvis operator also turns a null
 * from getString into an empty string.
 */
fun Context.getDeviceKey() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("device_key", "") ?: ""

fun Context.setDeviceKey(device_key:String) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putString("device_key", device_key)
    // commit writes synchronously on the calling thread and returns whether the write reached
    // storage, and that result is what this and the other setters return.
    val bReturn = editor.commit()
    editor?.apply()

    return bReturn
}

/**
 * Builds the key as the MD5 of a random UUID followed by the current epoch milliseconds, e.g. a
 * 36-character UUID plus a 13-digit time gives a 49-character input and a 32-character lowercase
 * hex key, then returns the commit result of setDeviceKey.
 */
fun Context.genDeviceKey() : Boolean {
    val uuid = UUID.randomUUID().toString()
    return setDeviceKey((uuid + Date().time.toString()).md5())
}

/**
 * Returns 0 when no serial has been stored.
 */
fun Context.getUserSerial() : Int = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getInt("user_serial", 0)

fun Context.setUserSerial(user_serial:Int) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putInt("user_serial", user_serial)
    val bReturn = editor.commit()
    editor?.apply()

    return bReturn
}

fun Context.getUserAccount() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("user_account", "") ?: ""

fun Context.setUserAccount(user_account:String) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putString("user_account", user_account)
    val bReturn = editor.commit()
    editor?.apply()
    return bReturn
}

fun Context.getLoginToken() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("login_token", "") ?: ""

fun Context.setLoginToken(login_token:String) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putString("login_token", login_token)
    val bReturn = editor.commit()
    editor?.apply()
    return bReturn
}

fun Context.getAppVersionName() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("app_version_name", "") ?: ""

fun Context.setAppVersionName(app_version_name:String) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putString("app_version_name", app_version_name)
    val bReturn = editor.commit()
    editor?.apply()
    return bReturn
}

fun Context.getLatestAppVersionCheckDate() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("latest_app_version_cdate", "") ?: ""

fun Context.setLatestAppVersionCheckDate(latest_app_version_cdate:String) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putString("latest_app_version_cdate", latest_app_version_cdate)
    val bReturn = editor.commit()
    editor?.apply()
    return bReturn
}

/**
 * True only when the stored check date equals today's date from getLocalToday; an unset value is
 * empty and never matches. Values passed to setLatestAppVersionCheckDate must therefore use the
 * same yyyy-MM-dd form.
 */
fun Context.isDoneVerifyLatestAppVersion() : Boolean
{
    val cdate = getLatestAppVersionCheckDate()
    return getLocalToday() == cdate
}

/**
 * Returns false only when a version name is stored and "1.4" is older than it. For example, "1.5"
 * or "1.4.1" gives false, while "1.4", "1.3.9" or an empty name gives true. A stored name with a
 * non-numeric part makes isOlderVersionThan throw NumberFormatException.
 */
fun Context.checkLatestAppVersion() : Boolean = if(getAppVersionName() != "" && "1.4".isOlderVersionThan(getAppVersionName())) false else true

/**
 * Compares dotted version names part by part as numbers, so "1.4" is older than "1.4.1" and "1.5";
 * a missing part counts as 0.
 */
private fun String.isOlderVersionThan(other: String) : Boolean
{
    // Each dot-separated part goes through toInt, so a part such as "4-beta" or an empty part
    // throws NumberFormatException.
    val own = split(".").map { it.toInt() }
    val latest = other.split(".").map { it.toInt() }
    // Walks the longer of the two lists. For "1.4" against "1.4.1", parts 0 and 1 are equal and
    // part 2 compares the padded 0 with 1, giving true.
    for(i in 0 until maxOf(own.size, latest.size))
    {
        val ownPart = own.getOrElse(i) { 0 }
        val latestPart = latest.getOrElse(i) { 0 }
        if(ownPart != latestPart) return ownPart < latestPart
    }
    // All parts are equal, including the padded ones, so "1.4" against "1.4.0" is not older.
    return false
}

/**
 * The built-in URL is returned until a value is stored under "webview_main_url".
 */
fun Context.getWebViewMainUrl() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("webview_main_url", "https://www.camp-main.example/campsite/camp_main.php?camp=seniorcamp") ?: "https://www.camp-main.example/campsite/camp_main.php?camp=seniorcamp"

fun Context.setWebViewMainUrl(webview_main_url:String) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putString("webview_main_url", webview_main_url)
    val bReturn = editor.commit()
    editor?.apply()
    return bReturn
}

/**
 * The app server that OkHttpTasks talks to; the built-in address is used until "app_server_url" is stored.
 */
fun Context.getAppServerUrl() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("app_server_url", "https://app.service.example/camp") ?: "https://app.service.example/camp"

/**
 * Empty when unset; the value is stored and returned as plain text with no format check.
 */
fun Context.getWebViewMainUrlVDate() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("webview_main_url_vdate", "") ?: ""

fun Context.setWebViewMainUrlVDate(webview_main_url_vdate:String) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putString("webview_main_url_vdate", webview_main_url_vdate)
    val bReturn = editor.commit()
    editor?.apply()
    return bReturn
}

/**
 * Returns 0 when the flag has never been stored.
 */
fun Context.getRenewWebViewMainUrl() : Int = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getInt("renew_web_main_url", 0)

fun Context.setRenewWebViewMainUrl(renew_web_main_url:Int) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putInt("renew_web_main_url", renew_web_main_url)
    val bReturn = editor.commit()
    editor?.apply()

    return bReturn
}

/**
 * The default is a comma-separated list that mixes host names, path fragments and file extensions;
 * checkWebViewLinkUrlIntentFilter tests each entry as a substring.
 */
fun Context.getWebViewLinkUrlIntentFilter() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("webview_link_url_intent_filter", "docs.google.com,drive.google.com,youtube.com,/campsite/files/,download=1,www.camp-partner.example,b2e.camp-main.example,app.camp-main.example,.doc,.docx,.pdf,.xlsx") ?: "docs.google.com,drive.google.com,youtube.com,/campsite/files/,download=1,www.camp-partner.example,b2e.camp-main.example,app.camp-main.example,.doc,.docx,.pdf,.xlsx"

fun Context.setWebViewLinkUrlIntentFilter(webview_link_url_intent_filter:String) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putString("webview_link_url_intent_filter", webview_link_url_intent_filter)
    val bReturn = editor.commit()
    editor?.apply()

    return bReturn
}

/**
 * Returns true as soon as any trimmed, non-empty entry occurs anywhere in url_host. This is a
 * substring test rather than a host comparison, so an entry ".pdf" matches an argument ending in
 * "a.pdf". Path and extension entries can only match if the caller passes more than the bare host.
 */
fun Context.checkWebViewLinkUrlIntentFilter(url_host:String):Boolean
{
    // split always yields at least one element, so an empty stored value gives [""], which the
    // blank check skips, and the result is false.
    val filter = getWebViewLinkUrlIntentFilter().split(",")
    if(filter.isNotEmpty())
    {
        filter.forEach {
            val host = it.trim()
            if(host.isNotEmpty())
            {
                if(url_host.contains(host))
                {
                    return true
                }
            }
        }
    }

    return false
}

/**
 * The default is a single entry that includes a path, so it matches only when the argument
 * contains that path and not just the host.
 */
fun Context.getWebViewLinkUrlAccessFilter() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("webview_link_url_access_filter", "www.camp-main.example/campsite/") ?: "www.camp-main.example/campsite/"

fun Context.setWebViewLinkUrlAccessFilter(webview_link_url_access_filter:String) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putString("webview_link_url_access_filter", webview_link_url_access_filter)
    val bReturn = editor.commit()
    editor?.apply()

    return bReturn
}

/**
 * Same substring rule as the intent filter: any trimmed, non-empty entry contained in url_host
 * returns true.
 */
fun Context.checkWebViewLinkUrlAccessFilter(url_host:String):Boolean
{
    val filter = getWebViewLinkUrlAccessFilter().split(",")
    if(filter.isNotEmpty())
    {
        filter.forEach {
            val host = it.trim()
            if(host.isNotEmpty())
            {
                if(url_host.contains(host))
                {
                    return true
                }
            }
        }
    }

    return false
}

/**
 * The stored value is inserted into a regex without escaping, so it must be a valid alternation
 * fragment such as the default "jpe?g|png|gif|bmp". An invalid fragment makes the Regex
 * constructor throw PatternSyntaxException.
 */
fun Context.getWebViewFailingUrlIgnoreFileRegexFilter() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("webview_failing_url_ignore_f_regex_filter", "jpe?g|png|gif|bmp") ?: "jpe?g|png|gif|bmp"

fun Context.setWebViewFailingUrlIgnoreFileRegexFilter(webview_failing_url_ignore_f_regex_filter:String) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putString("webview_failing_url_ignore_f_regex_filter", webview_failing_url_ignore_f_regex_filter)
    val bReturn = editor.commit()
    return bReturn
}

/**
 * True when failingUrl contains a dot plus one of the filter's extensions at the very end, or such
 * an extension followed by "?" and a word character. With the default filter, "h/a.JPG" matches
 * the first pattern and "h/a.png?v=2" matches the second. "h/a.png?" matches neither, so it
 * returns false. An empty filter returns false without building any regex.
 */
fun Context.checkWebViewFailingUrlIgnoreFileRegexFilter(failingUrl:String):Boolean
{
    var is_reg = false
    val filter = getWebViewFailingUrlIgnoreFileRegexFilter()
    if(filter.isNotEmpty())
    {
        // The inline (?i) turns on case-insensitive matching from that point on, so the
        // extension's case does not matter. The $ requires the extension to end the input.
        if (Regex("([^\\s]+(\\.(?i)("+filter+"))$)").containsMatchIn(failingUrl))
        {
            is_reg = true
            android.util.Log.d("checkWebViewFailingUrl", "checkWebViewFailingUrlIgnoreFileRegexFilter: regex true / " + failingUrl)
        }
        else
        {
            if(!is_reg)
            {
                // Covers URLs with a query string: "\?{1}" needs exactly one "?" right after the
                // extension, followed by at least one word character.
                if (Regex("([^\\s]+(\\.(?i)(" + filter + ")\\?{1})(?i)(\\w))").containsMatchIn(failingUrl))
                {
                    is_reg = true
                    android.util.Log.d("checkWebViewFailingUrl", "checkWebViewFailingUrlIgnoreFileRegexFilter: regex_2 true / " + failingUrl)
                }
            }
        }
    }

    return is_reg
}

/**
 * The default is empty, so checkWebViewFailingUrlIgnoreFilter returns false until a list is
 * stored.
 */
fun Context.getWebViewFailingUrlIgnoreFilter() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("webview_failing_url_ignore_filter", "") ?: ""

fun Context.setWebViewFailingUrlIgnoreFilter(webview_failing_url_ignore_filter:String) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putString("webview_failing_url_ignore_filter", webview_failing_url_ignore_filter)
    val bReturn = editor.commit()
    return bReturn
}

/**
 * Returns true if any trimmed, non-empty comma entry occurs as a substring of the whole failing
 * URL.
 */
fun Context.checkWebViewFailingUrlIgnoreFilter(failingUrl:String):Boolean
{
    val filter = getWebViewFailingUrlIgnoreFilter()
    if(filter.isNotEmpty())
    {
        val filter_array = filter.split(",")
        if(filter_array.isNotEmpty())
        {
            filter_array.forEach {
                val att = it.trim()
                if(att.isNotEmpty()) {
                    if (failingUrl.contains(att)) return true
                }
            }
        }
    }

    return false
}

/**
 * The default title is returned until "app_head_title" is stored.
 */
fun Context.getAppHeadTitle() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("app_head_title", "夏令營") ?: "夏令營"

fun Context.setAppHeadTitle(app_head_title:String) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putString("app_head_title", app_head_title)
    val bReturn = editor.commit()
    editor?.apply()

    return bReturn
}

/**
 * Colors are kept as text; the defaults use the "#RRGGBB" form, and this file does not validate
 * stored values.
 */
fun Context.getAppBGColor() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("app_bgcolor", "#32B4FF") ?: "#32B4FF"

fun Context.setAppBGColor(app_bgcolor:String) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putString("app_bgcolor", app_bgcolor)
    val bReturn = editor.commit()
    editor?.apply()

    return bReturn
}

fun Context.getAppHeadBGColor() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("app_head_bgcolor", "#32B4FF") ?: "#32B4FF"

fun Context.setAppHeadBGColor(app_head_bgcolor:String) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putString("app_head_bgcolor", app_head_bgcolor)
    val bReturn = editor.commit()
    editor?.apply()

    return bReturn
}

fun Context.getAppHeadTextColor() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("app_head_text_color", "#FFFFFF") ?: "#FFFFFF"

fun Context.setAppHeadTextColor(app_head_text_color:String) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putString("app_head_text_color", app_head_text_color)
    val bReturn = editor.commit()
    editor?.apply()

    return bReturn
}


fun Context.getAppSlideMenuBGColor() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("app_slide_menu_bgcolor", "#005393") ?: "#005393"

fun Context.setAppSlideMenuBGColor(app_slide_menu_bgcolor:String) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putString("app_slide_menu_bgcolor", app_slide_menu_bgcolor)
    val bReturn = editor.commit()
    editor?.apply()

    return bReturn
}

fun Context.getAppSlideMenuTextColor() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("app_slide_menu_text_color", "#FFFFFF") ?: "#FFFFFF"

fun Context.setAppSlideMenuTextColor(app_slide_menu_text_color:String) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putString("app_slide_menu_text_color", app_slide_menu_text_color)
    val bReturn = editor.commit()
    editor?.apply()

    return bReturn
}

/**
 * Returns 0L when unset; the setter stores whatever Long it is given.
 */
fun Context.getAppSettingActiveTime() : Long = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getLong("app_setting_active_time", 0L)

fun Context.setAppSettingActiveTime(app_setting_active_time : Long) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putLong("app_setting_active_time", app_setting_active_time)
    val bReturn = editor.commit()
    editor?.apply()

    return bReturn
}

/**
 * Empty when no sync date has been stored.
 */
fun Context.getAppSettingSyncDate() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("app_setting_sync_date", "") ?: ""

fun Context.setAppSettingSyncDate(app_setting_sync_date:String) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putString("app_setting_sync_date", app_setting_sync_date)
    val bReturn = editor.commit()
    editor?.apply()

    return bReturn
}

/**
 * The default holds one path fragment; multiple entries are separated by commas.
 */
fun Context.getHideHeadMenuIconFilter() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("hide_head_menu_icon_filter", "/campsite/camp_list.php") ?: "/campsite/camp_list.php"

fun Context.setHideHeadMenuIconFilter(hide_head_menu_icon_filter:String) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putString("hide_head_menu_icon_filter", hide_head_menu_icon_filter)
    val bReturn = editor.commit()
    editor?.apply()

    return bReturn
}

/**
 * True when any trimmed, non-empty entry is a substring of url, e.g. the default entry matches any
 * URL containing that list-page path with or without a query string.
 */
fun Context.checkHideHeadMenuIconFilter(url:String):Boolean
{
    val filter = getHideHeadMenuIconFilter().split(",")
    if(filter.isNotEmpty())
    {
        filter.forEach {
            val att = it.trim()
            if (att.isNotEmpty())
            {
                if(url.contains(att))
                {
                    return true
                }
            }
        }
    }

    return false
}

/**
 * The default holds one path fragment; checkBackButtonExitFilter splits the stored value on
 * commas.
 */
fun Context.getBackButtonExitFilter() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("backbutton_exit_filter", "/campsite/camp_list.php") ?: "/campsite/camp_list.php"

fun Context.setBackButtonExitFilter(backbutton_exit_filter:String) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putString("backbutton_exit_filter", backbutton_exit_filter)
    val bReturn = editor.commit()
    editor?.apply()

    return bReturn
}

/**
 * True when current_url contains any trimmed, non-empty entry; blank entries from ",," or a
 * trailing comma are skipped.
 */
fun Context.checkBackButtonExitFilter(current_url:String):Boolean
{
    val filter = getBackButtonExitFilter().split(",")
    if(filter.isNotEmpty())
    {
        filter.forEach {
            val att = it.trim()
            if (att.isNotEmpty())
            {
                if(current_url.contains(att))
                {
                    return true
                }
            }
        }
    }

    return false
}

/**
 * Returned as the raw comma-separated string of path fragments, so splitting and matching are up
 * to the caller.
 */
fun Context.getBackButtonAjaxPageUrlFilter() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("backbutton_ajax_page_url_filter", "/campsite/notice_main.php,/campsite/group_notice.php,/campsite/notice_main_search.php") ?: "/campsite/notice_main.php,/campsite/group_notice.php,/campsite/notice_main_search.php"

fun Context.setBackButtonAjaxPageUrlFilter(backbutton_ajax_page_url_filter:String) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putString("backbutton_ajax_page_url_filter", backbutton_ajax_page_url_filter)
    val bReturn = editor.commit()
    editor?.apply()

    return bReturn
}

/**
 * Empty until a token is stored.
 */
fun Context.getFcmToken() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("fcm_token", "") ?: ""

fun Context.setFcmToken(fcm_token:String) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putString("fcm_token", fcm_token)
    val bReturn = editor.commit()
    editor?.apply()

    return bReturn
}

/**
 * Returns 0L when no token time has been stored.
 */
fun Context.getFcmTokenTime() : Long = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getLong("fcm_token_time", 0L)

fun Context.setFcmTokenTime(fcm_token_time : Long) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putLong("fcm_token_time", fcm_token_time)
    val bReturn = editor.commit()
    editor?.apply()

    return bReturn
}

fun Context.getOldFcmToken() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("old_fcm_token", "") ?: ""

fun Context.setOldFcmToken(old_fcm_token:String) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putString("old_fcm_token", old_fcm_token)
    val bReturn = editor.commit()
    editor?.apply()

    return bReturn
}

/**
 * The default topic name is returned until "fcm_global_topic" is stored.
 */
fun Context.getFcmGlobalTopic() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("fcm_global_topic", "global_seniorcamp") ?: "global_seniorcamp"

fun Context.setFcmGlobalTopic(fcm_global_topic:String) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putString("fcm_global_topic", fcm_global_topic)
    val bReturn = editor.commit()
    editor?.apply()

    return bReturn
}

fun Context.getSubscribeGlobalTopic() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("subscribe_global_topic", "") ?: ""

fun Context.setSubscribeGlobalTopic(subscribe_global_topic:String) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putString("subscribe_global_topic", subscribe_global_topic)
    val bReturn = editor.commit()
    editor?.apply()

    return bReturn
}

fun Context.getOtherFcmTopic() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("other_fcm_topic", "") ?: ""

fun Context.setOtherFcmTopic(other_fcm_topic:String) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putString("other_fcm_topic", other_fcm_topic)
    val bReturn = editor.commit()
    editor?.apply()

    return bReturn
}

/**
 * Reads the key "other_subscribe_topic", whose word order differs from the function name;
 * setSubscribeOtherTopic and removeSubscribeOtherTopic write the same key.
 */
fun Context.getSubscribeOtherTopic() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("other_subscribe_topic", "") ?: ""

/**
 * Adds subscribe_topic to the stored comma list if it is not already an entry, e.g. "a" plus "b"
 * gives "a,b", and "a,b" plus "a" stays "a,b".
 */
fun Context.setSubscribeOtherTopic(subscribe_topic:String) : Boolean
{
    val subscribe_topic_store = getSharedPreferences("user_mem", Context.MODE_PRIVATE)
    var subscribe_topics = getSubscribeOtherTopic()
    // Compares whole entries of the comma list. The value is written back even when nothing changed.
    if(!subscribe_topics.split(",").contains(subscribe_topic))
    {
        // A comma is added only when the list is non-empty, so the first entry has no leading
        // comma: "" plus "a" gives "a".
        subscribe_topics += ((if(subscribe_topics.isNotEmpty()) "," else "" ) + subscribe_topic)
    }
    val editor = subscribe_topic_store.edit()
    editor?.putString("other_subscribe_topic", subscribe_topics)
    val bReturn = editor.commit()
    editor?.apply()

    return bReturn
}

/**
 * The outer guard is a substring test, while the rebuild below compares whole entries. If
 * topic_name appears nowhere in the text, the function returns false without writing. If it
 * appears only inside another entry, as with "a" in "ab,c", the list is rewritten unchanged and
 * the commit result is returned.
 */
fun Context.removeSubscribeOtherTopic(topic_name:String):Boolean
{
    var status = false
    val subscribe_topic_store = getSharedPreferences("user_mem", Context.MODE_PRIVATE)
    val subscribe_topic_store_text = getSubscribeOtherTopic()
    if(subscribe_topic_store_text.contains(topic_name))
    {
        val subscribe_topic_array = subscribe_topic_store_text.split(",")
        var new_topic_array = ""
        subscribe_topic_array.forEach {
            // Keeps every entry not equal to topic_name, so all copies are dropped, e.g. "a,b,a"
            // without "a" becomes "b".
            if(it != topic_name) new_topic_array += (  (if(new_topic_array.isNotEmpty()) "," else "" )  + it)
        }

        val editor = subscribe_topic_store.edit()
        editor?.putString("other_subscribe_topic", new_topic_array)
        status = editor.commit()
        editor.apply()
    }

    return status
}

fun Context.getLogoutFcmToken() : String = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getString("logout_fcm_token", "") ?: ""

fun Context.setLogoutFcmToken(logout_fcm_token:String) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putString("logout_fcm_token", logout_fcm_token)
    val bReturn = editor.commit()
    editor?.apply()

    return bReturn
}

fun Context.getLogoutUserSerial() : Int = getSharedPreferences("user_mem", Context.MODE_PRIVATE).getInt("logout_user_serial", 0)

fun Context.setLogoutUserSerial(logout_user_serial:Int) : Boolean
{
    val editor = getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
    editor?.putInt("logout_user_serial", logout_user_serial)
    val bReturn = editor.commit()
    editor?.apply()

    return bReturn
}

/**
 * Reports only whether the active network uses an accepted transport; it does not test whether the
 * network actually reaches the internet.
 */
fun Context.checkNetworkConnection() : Boolean
{
    // The cast is nullable, so a missing service leads to false through the safe calls below.
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
        // No active network, or no capabilities for it, returns false.
        val network = connectivityManager?.activeNetwork ?: return false
        val activeNetwork = connectivityManager.getNetworkCapabilities(network) ?: return false

        return when {
            activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            else -> false
        }
    }
    else
    {
        // Below API 23 the older NetworkInfo type is used, and only Wi-Fi and mobile count; an
        // ethernet connection returns false on this path.
        @Suppress("DEPRECATION")
        val connectionNetwork = connectivityManager?.activeNetworkInfo ?: return false

        @Suppress("DEPRECATION")
        return when(connectionNetwork.type)
        {
            ConnectivityManager.TYPE_WIFI -> true
            ConnectivityManager.TYPE_MOBILE -> true
            else -> false
        }
    }
}

/**
 * Returns the current date as yyyy-MM-dd in the device's default time zone;
 * isDoneVerifyLatestAppVersion compares stored dates against this string.
 */
fun Context.getLocalToday() : String = Date().getLocalDate()

fun Context.getUTCTimes():Long = Date().getUTCTimes()

/**
 * Returns true only when Play Services reports SUCCESS. For a user-resolvable error it shows the
 * platform's error dialog and returns false. Otherwise it logs, finishes this activity and returns
 * false, so callers should stop their work on false.
 */
fun Activity.checkPlayServices() : Boolean
{
    val instance = GoogleApiAvailability.getInstance()
    val status = instance.isGooglePlayServicesAvailable(this)
    if(status != ConnectionResult.SUCCESS)
    {
        if(instance.isUserResolvableError(status))
        {
            // 9000 is passed as the dialog's request code, which is the code the activity's result
            // callback receives.
            instance.getErrorDialog(this, status, 9000).show()
        }
        else
        {
            android.util.Log.d("checkPlayServices", "This device is not supported for Google Play Services.")
            finish()
        }

        return false
    }
    else
    {
        android.util.Log.d("checkPlayServices", "ok")
    }

    return true
}

/**
 * Hashes the string's UTF-8 bytes. BigInteger with signum 1 reads the digest as positive, and
 * toString(16) drops leading zeros, so padStart restores 32 characters. For example, a digest
 * starting with byte 0x0a yields 31 hex digits, which are padded to "0a...".
 */
fun String.md5(): String
{
    val md = MessageDigest.getInstance("MD5")
    return BigInteger(1, md.digest(toByteArray())).toString(16).padStart(32, '0')
}

/**
 * Uses form encoding, so a space becomes "+" rather than "%20".
 */
fun String.urlEncode(): String = java.net.URLEncoder.encode(this, "UTF-8")

/**
 * "+" decodes to a space, and a malformed "%" sequence makes URLDecoder throw
 * IllegalArgumentException.
 */
fun String.urlDecode(): String = java.net.URLDecoder.decode(this, "UTF-8")

/**
 * Doubles every single quote, e.g. "it's" becomes "it''s", which is the escaping used inside a
 * single-quoted SQL string literal.
 */
fun String.convertData2DB(): String = this.replace("'", "''")

/**
 * Going through Calendar gives the same epoch milliseconds as the Date itself; the value does not
 * depend on the time zone.
 */
fun Date.getUTCTimes():Long
{
    val calendar = Calendar.getInstance()
    calendar.time = this

    return calendar.timeInMillis
}

fun Date.getLocalDate() : String
{
    // A new formatter is created per call, so no formatter state is shared between threads. No
    // Locale is passed, so the default locale formats the digits.
    val formatter = SimpleDateFormat("yyyy-MM-dd")
    // The day boundary follows the device's time zone, so the same instant can yield different
    // dates on devices set to different zones.
    formatter.timeZone = TimeZone.getDefault()
    return formatter.format(this)
}
