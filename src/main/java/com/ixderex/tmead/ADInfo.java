/*
 * Wraps one ad entry as a JSONObject and exposes its fields through getters that never throw. A
 * missing key, an unusable value or an unparsed entry returns a default: empty string, -1 for the
 * integer fields, 0 for the score. A null, empty or unparsable input leaves the object unset, so
 * every getter falls back to its default. isEmpty combines id and null_url to flag placeholder
 * ads, and print dumps the getters by reflection for debugging.
 */
package com.ixderex.tmead;

import android.support.annotation.Keep;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告数据封装
 */
@Keep
public class ADInfo {

    private JSONObject mJSONObject;

    public ADInfo(String data) {
        // Null or empty data leaves mJSONObject null; the getters catch the resulting
        // NullPointerException.
        if (!TextUtils.isEmpty(data)) {
            parseJson(data);
        }
    }

    /**
     * Needed by print, which creates a copy through reflection.
     */
    public ADInfo() {
    }

    /**
     * A parse failure is printed and leaves mJSONObject as it was instead of throwing.
     */
    private void parseJson(String data) {
        try {
            mJSONObject = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 序列化数据
     */
    public String getJsonData() {
        String result = "";
        try {
            // Returns "" when nothing was parsed.
            result = mJSONObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 返回 广告主logo
     */
    public String getCorporationLogo() {
        String result = "";
        try {
            // getString throws for an absent key, and a null mJSONObject throws as well; both end
            // in the catch and return "".
            result = mJSONObject.getString("corporation_logo");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 返回图片的名称
     */
    public String getCorporationImageName() {
        String result = "";
        try {
            result = mJSONObject.getString("corporation_image_name");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 返回 关闭上报的url
     */
    public String getCloseReportUrl() {
        String result = "";
        try {
            result = mJSONObject.getString("close_report_url");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 返回 应用评分
     */
    public double getAppScore() {
        double result = 0;
        try {
            // 0 means missing or not numeric, which cannot be told apart from a real zero score.
            result = mJSONObject.getDouble("app_score");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 标题文案
     *
     * @return 文案
     */
    public String getTitle() {
        String result = "";
        try {
            result = mJSONObject.getString("title");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 描述文案
     *
     * @return 文案
     */
    public String getDesc() {
        String result = "";
        try {
            result = mJSONObject.getString("desc");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取图片
     */
    public String getPic() {
        String result = "";
        try {
            result = mJSONObject.getString("pic");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取点击 URL
     *
     * @return URL
     */
    public String getCUrl() {
        String result = "";
        try {
            result = mJSONObject.getString("c_url");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 曝光URL
     *
     * @return URL
     */
    public String getEUrl() {
        String result = "";
        try {
            result = mJSONObject.getString("e_url");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 落地页URL
     */
    public String getAdUrl() {
        String result = "";
        try {
            result = mJSONObject.getString("ad_url");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取产品类型
     *
     * @return 类型
     */
    public int getProductType() {
        int result = -1;
        try {
            // -1 means the key is absent or its value is not numeric.
            result = mJSONObject.getInt("product_type");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取广告物料id
     *
     * @return ID
     */
    public String getId() {
        String result = "";
        try {
            // getString turns a numeric id into text, for example 55 becomes "55", which
            // ADReport.reportEmpty compares against.
            result = mJSONObject.getString("id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 是否是空包广告
     *
     * @return {@code true} 表示当前广告物料为空
     */
    public boolean isEmpty() {
        // True when there is no id or when any null_url is present. For example, {"id":"7"} is not
        // empty, while {"id":"7","null_url":"x"} is.
        return TextUtils.isEmpty(getId()) || !TextUtils.isEmpty(getNullUrl());
    }

    /**
     * 空包广告的url
     *
     * @return url
     */
    public String getNullUrl() {
        String result = "";
        try {
            result = mJSONObject.getString("null_url");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 曝光URL 第三方
     */
    public String getThirdEUrl() {
        String result = "";
        try {
            result = mJSONObject.getString("third_e_url");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 点击URL 第三方
     */
    public String getThirdCUrl() {
        String result = "";
        try {
            result = mJSONObject.getString("third_c_url");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取轮播数
     */
    public int getCarouselNum() {
        int result = -1;
        try {
            result = mJSONObject.getInt("carousel_num");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public int getPosition() {
        int result = -1;
        try {
            // -1 when absent, like the other integer getters.
            result = mJSONObject.getInt("position");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取广告类型
     *
     * @return 类型
     */
    public int getAdType() {
        int result = -1;
        try {
            result = mJSONObject.getInt("ad_type");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 输出日志信息(调试)
     */
    public void print() {
        getMethodInfo();
    }


    /**
     * Builds a fresh instance through the no-argument constructor, loads it with this object's
     * JSON text and calls each selected method on that copy. Any exception outside the inner catch
     * ends the loop, and the buffer built so far is printed.
     */
    private void getMethodInfo() {
        StringBuffer sb = new StringBuffer();
        try {
            Class bs = getClass();
            Object _self = bs.newInstance();
            ((ADInfo) _self).parseJson(mJSONObject.toString());
            Method[] methods = bs.getMethods();
            String methodName = "";
            for (Method method : methods) {
                methodName = method.getName();
                // Keeps only methods declared by ADInfo itself, dropping those inherited from
                // Object.
                if (method.getDeclaringClass().toString().contains("ADInfo")) {
                    Class<?>[] cls = method.getParameterTypes();
                    // flag stays true only for methods without parameters; each parameter type is
                    // printed.
                    boolean flag = true;
                    for (Class<?> c : cls) {
                        String typeName = c.getName();
                        System.out.println("参数名称:" + typeName);
                        flag = false;
                    }
                    // 只调用无参的取值方法
                    if (flag && !methodName.contains("getMethodInfo") && !methodName.contains("access") && !methodName.contains("super") && !methodName.contains("print") && !methodName.contains("getJsonData")) {
                        // Each selected method is invoked twice, once for the buffer and once for
                        // the console line.
                        sb.append(methodName).append(":").append(method.invoke(_self)).append("  \r\n");
                        try {
                            System.out.println("methodName: " + methodName + " : " + method.invoke(_self));
                        } catch (IllegalAccessException e1) {
                            e1.printStackTrace();
                        } catch (InvocationTargetException e1) {
                            e1.printStackTrace();
                        }
                        System.out.println("*****************************");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("result: " + sb.toString());
    }

}
