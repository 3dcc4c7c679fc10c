/*
 * Turns ad events, given as ADInfo JSON text, into reports. Each URL field may hold several
 * addresses separated by '|', and each is sent through ThirdPartyReporter. Click and exposure
 * events that carry an id also construct a GenericStatics with event code 2000023 or 2000024.
 */
package com.ixderex.tmead;

import android.support.annotation.Keep;
import android.text.TextUtils;

import com.ixderex.statistics.GenericStatics;

/**
 * 广告上报工具
 */
public class ADReport {

    /**
     * 上报广告点击
     */
    @Keep
    public static void reportClick(String data) {
        ADInfo info = new ADInfo(data);
        reportUrls(info.getCUrl());
        reportUrls(info.getThirdCUrl());

        if (!TextUtils.isEmpty(info.getId())) {
            // The object is constructed for its constructor's effect and not kept.
            new GenericStatics(2000023, info.getAdType(), info.getId(),
                    info.getProductType(), info.getTitle());
        }
    }

    /**
     * 上报广告曝光页面为空
     */
    @Keep
    public static void reportEmpty(String data) {
        ADInfo info = new ADInfo(data);
        // The null URL is reported only when the id is missing or equals "55".
        if (TextUtils.isEmpty(info.getId()) || "55".equals(info.getId())) {
            reportUrls(info.getNullUrl());
        }
    }

    /**
     * 上报广告曝光页面被关闭
     */
    @Keep
    public static void reportClose(String data) {
        ADInfo info = new ADInfo(data);
        if (!TextUtils.isEmpty(info.getId())) {
            reportUrls(info.getCloseReportUrl());
        }
    }

    /**
     * 上报广告曝光
     */
    @Keep
    public static void reportExposure(String data) {
        ADInfo info = new ADInfo(data);
        reportUrls(info.getEUrl());
        reportUrls(info.getThirdEUrl());

        if (!TextUtils.isEmpty(info.getId())) {
            new GenericStatics(2000024, info.getAdType(), info.getId(),
                    info.getProductType(), info.getTitle());
        }
    }

    private static void reportUrls(String urls) {
        if (TextUtils.isEmpty(urls)) {
            return;
        }

        // [|] matches a literal pipe. For example, "a|b" reports a and b, and "a||b" also sends an
        // empty entry between them.
        String[] arr = urls.split("[|]");
        for (int i = 0; i < arr.length; i++) {
            ThirdPartyReporter.getInstance().report(arr[i]);
        }

    }
}
