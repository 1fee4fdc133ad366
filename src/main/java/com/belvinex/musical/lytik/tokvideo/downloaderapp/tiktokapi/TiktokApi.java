package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi;

import android.content.Context;
import android.util.Base64;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokConfig;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokUtils;

public class TiktokApi {

    TiktokApi(){}

    private static String decode(String api){
        try {
            byte[] decodeApi = Base64.decode(api, Base64.DEFAULT);
            return new String(decodeApi);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static String appconfig(){
        return decode("aHR0cDovLzEyNy4wLjAuMToxODA4MC9hcHAvY29uZmln");
    }
    public static String ipinfo(){
        return decode("aHR0cDovLzEyNy4wLjAuMToxODA4MC9nZW8vaXBpbmZv");
    }
    public static String ipApi(){
        return decode("aHR0cDovLzEyNy4wLjAuMToxODA4MC9nZW8vaXBhcGk=");
    }

    // Builds the common device/app query string appended to API requests
    public static String defaultRequest(Context context){
        if(context != null){
            TiktokConfig config = new TiktokConfig(context) ;
            StringBuilder query = new StringBuilder();
            query.append("os_api=").append(TiktokUtils.osApi()).append("&")
                    .append("device_type=").append(TiktokUtils.deviceType()).append("&")
                    .append("ssmix=").append(TiktokUtils.ssmix()).append("&")
                    .append("manifest_version_code=").append(config.ssVersionCode()).append("&")
                    .append("carrier_region=").append(config.carrierRegion()).append("&")
                    .append("region=").append(TiktokUtils.region()).append("&")
                    .append("uuid=").append(config.uuid()).append("&")
                    .append("app_name=").append(TiktokUtils.appName()).append("&")
                    .append("version_name=").append(config.ssVersionName()).append("&")
                    .append("timezone_offset=").append(TiktokUtils.timezoneOffset()).append("&")
                    .append("is_my_cn=").append(TiktokUtils.isMyCn()).append("&")
                    .append("ac=").append(TiktokUtils.ac()).append("&")
                    .append("update_version_code=").append(config.updateVersionCode()).append("&")
                    .append("channel=").append(TiktokUtils.channel()).append("&")
                    .append("_rticket=").append(TiktokUtils.rticket()).append("&")
                    .append("device_platform=").append(TiktokUtils.devicePlatform()).append("&")
                    .append("iid=").append(config.iid()).append("&")
                    .append("build_number=").append(config.ssVersionName()).append("&")
                    .append("version_code=").append(config.ssVersionCode()).append("&")
                    .append("timezone_name=").append(TiktokUtils.timezoneName()).append("&")
                    .append("openudid=").append(config.openudid()).append("&")
                    .append("device_id=").append(config.deviceId()).append("&")
                    .append("sys_region=").append(TiktokUtils.region()).append("&")
                    .append("app_language=").append(TiktokUtils.appLanguage()).append("&")
                    .append("resolution=").append(config.getResolution()).append("&")
                    .append("os_version=").append(TiktokUtils.osVersion()).append("&")
                    .append("device_brand=").append(TiktokUtils.deviceBrand()).append("&")
                    .append("language=").append(TiktokUtils.appLanguage()).append("&")
                    .append("aid=").append(config.aid()).append("&")
                    .append("ts=").append(TiktokUtils.ts()).append("&")
                    .append("as=").append(TiktokUtils.as()).append("&")
                    .append("cp=").append(TiktokUtils.cp());

            return query.toString();
        }
        return "";
    }

    public static String getCookies(){
        return decode("");
    }
    public static String mainPage() {
        return decode("aHR0cDovLzEyNy4wLjAuMToxODA4MC9mZWVkP2NvdW50PTY=");
    }
    public static String like() {
        return decode("");
    }
    public static String userInfo() {
        return decode("aHR0cDovLzEyNy4wLjAuMToxODA4MC91c2VyL2luZm8/dXNlcl9pZD0=");
    }
    public static String userPost() {
        return decode("aHR0cDovLzEyNy4wLjAuMToxODA4MC91c2VyL3Bvc3RzP3VzZXJfaWQ9");
    }
    public static String userLike() {
        return decode("aHR0cDovLzEyNy4wLjAuMToxODA4MC91c2VyL2xpa2VzP3VzZXJfaWQ9");
    }

    public static String musicHot() {
        return decode("aHR0cDovLzEyNy4wLjAuMToxODA4MC9tdXNpYy9ob3Q/bXVzaWNfaWQ9");
    }

    public static String musicLatest() {
        return decode("aHR0cDovLzEyNy4wLjAuMToxODA4MC9tdXNpYy9sYXRlc3Q/bXVzaWNfaWQ9");
    }

    public static String searchUser() {
        return decode("aHR0cDovLzEyNy4wLjAuMToxODA4MC9zZWFyY2gvdXNlcj9rZXl3b3JkPQ==");
    }

    public static String searchMusic() {
        return decode("aHR0cDovLzEyNy4wLjAuMToxODA4MC9zZWFyY2gvbXVzaWM/a2V5d29yZD0=");
    }

    public static String searchTag() {
        return decode("aHR0cDovLzEyNy4wLjAuMToxODA4MC9zZWFyY2gvdGFnP2tleXdvcmQ9");
    }
    public static String tagHot() {
        return decode("aHR0cDovLzEyNy4wLjAuMToxODA4MC90YWcvaG90P2NoX2lkPQ==");
    }

    public static String tagLatest() {
        return decode("aHR0cDovLzEyNy4wLjAuMToxODA4MC90YWcvbGF0ZXN0P2NoX2lkPQ==");
    }

    public static String viewSingleVideo() { return decode("aHR0cDovLzEyNy4wLjAuMToxODA4MC92aWRlby9kZXRhaWw/YXdlbWVfaWQ9"); }


    public static String shareUser() {
        return decode("aHR0cDovLzEyNy4wLjAuMToxODA4MC93d3cudGlrdG9rLmNvbS9zaGFyZS91c2VyLw==");
    }

    public static String msg(){
        return decode("aHR0cDovLzEyNy4wLjAuMToxODA4MC92aWRlby9jb21tZW50cz9hd2VtZV9pZD0=");
    }
    public static String promote(){return decode("");}
    public static String notification(){
        return decode("aHR0cDovLzEyNy4wLjAuMToxODA4MC9hcHAvbm90aWZpY2F0aW9uP2NsaWVudD0=");
    }




}
