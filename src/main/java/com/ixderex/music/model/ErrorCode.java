package com.ixderex.music.model;

/**
 * 功能：错误码定义
 */
public class ErrorCode
{
    // token失效
    public static final int INVALID_TOKEN = -100;

    // 支付完成返回码
    public static final int PAYMENT_SUCCESS = 1000;

    // 支付失败
    public static final int PAYMENT_FAILED = 1001;

    // 非付费账号
    public static final int NON_PAYMENT_ACCOUNT = 1100;

    // 权限不足
    public static final int ACCOUNT_INSUFFICIENT_PERMISSIONS = 1001;

    // 无效工厂
    public static final int INVALIDE_FACTORY_FOR_LOSSLESS = 1002;

    // 没有查询到结果
    public static final int RESULT_NOT_FOUND = 101;

    // 不是会员
    public static final int USER_NOT_VIP = 1004;

    // 会员过期
    public static final int USER_VIP_EXPIRED = 1005;

    // 超过最大下载数
    public static final int DOWNLOAD_MAX_COUNT = 1006;

    // 类型错误
    public static final int UNKNOWN_TYPE = 1007;

    // 下载请求失败
    public static final int REQUEST_DOWNLOAD_ERROR = 1008;
}
