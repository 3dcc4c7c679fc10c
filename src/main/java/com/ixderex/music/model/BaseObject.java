/*
 * Base for the model entities. It turns a JSON response text into an entity, carries the error
 * code and description, and implements the cache contract on top of the raw text. parse(String)
 * checks and parses the text, keeps it through a weak reference, copies the top-level error_code
 * and error_msg, calls NetRequest.normalizeErrorCode and then the subclass parse(JSONObject).
 * Subclasses call parserResponseHeader or parserSNSResponseHeader first to map a header to an
 * error code and stop early, and use getImagePath to pick an image address. Caching stores the raw
 * text and rebuilds the entity by parsing that text again into the same object.
 */
package com.ixderex.music.model;

import com.ixderex.cache.CacheData;
import com.ixderex.music.net.NetRequest;
import com.ixderex.utils.ImageUtil;
import com.ixderex.utils.TextUtil;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据实体基类：抽象出实体需要提供的基本数据及方法 <br>
 * 
 */
public abstract class BaseObject implements CacheData, Serializable, Cloneable
{
    // 状态正常
    public static final int OK = 50000;

    // 无数据
    public static final int NO_DATA = -800;

    // 网络不可用
    public static final int ERROR_NETWORK_UNAVAILABLE = -900;
    // 网络连接超时
    public static final int ERROR_NETWORK_TIMEOUT = -901;
    // 数据格式错误
    public static final int ERROR_INVALID_DATA_FORMAT = -902;
    // 服务器状态错误
    public static final int ERROR_INVALID_SERVER_STATE = -903;
    // 参数错误
    public static final int ERROR_INVALID_PARAMETER = -904;
    // 授权失败
    public static final int ERROR_AUTHORIZATION_FAIL = -905;
    // 未知服务器错误
    public static final int ERROR_UNKNOWN_SERVER_ERROR = -906;
    // HTTP请求错误
    public static final int ERROR_HTTP_REQUEST_ERROR = -907;
    // 未知错误
    public static final int ERROR_UNKNOWN_ERROR = -908;
    
    // status 为空
    public static final int ERROR_STATUS_NULL = -9081;
    
    // SNS 未知错误
    public static final int ERROR_SNS_UNKNOWN_ERROR = -9083;

    // 用户授权 失败
    public static final int ERROR_OAUTH_ERROR = -909;

    // 用户未登录
    public static final int ERROR_NOT_LOGIN = -1000;

    // 以下为服务器返回的错误码

    // 缺少token
    public static final int ERROR_NO_TOKEN = 100;

    // sessionKey 未授权
    public static final int ERROR_SESSION_KEY_NOT_VALID = 102;
    // api_key未激活
    public static final int ERROR_API_KEY_UNUSEFUL = 103;
    // token失效
    public static final int ERROR_INVALID_TOKEN = 110;
    // access token失效
    public static final int ERROR_ACCESS_TOKEN_INVALIDE = 1202;
    // sessionkey失效
    public static final int ERROR_SESSION_KEY_INVALIDE = 112;
    // 错误的签名
    public static final int ERROR_INCORRECT_SIGN = 104;

    // 用户授权 错误阈值
    public static final int ERROR_OAUTH_ERROR_THRESHOLD = 1000;

    // 服务器返回错误码
    public static final int ERROR_PARAM = 22005;
    public static final int INVALIDE_FACTORY_FOR_LOSSLESS = 22009;
    public static final int ERROR_SONG_NO_LOSSLESS = 23300;
    public static final int ERROR_AFP_DATA_INVALID = 22900;
    public static final int ERROR_AFP_SYS_BUSY = 22901;
    public static final int ERROR_AFP_SERVICE_CLOSED = 22902;
    public static final int ERROR_AFP_MATCH_FAIL = 22903;
    public static final int ERROR_AFP_PSVR_NORESULT = 22904;
    public static final int ERROR_AFP_OTHER_ERR = 22905;
    /**
     * The server's own success code, distinct from OK, which is the only code isAvailable accepts.
     */
    public static final int SERVER_SUCCESS = 22000;
    // 无音乐权限
    public static final int ERROR_MUSIC_PESSMISSION_DENY = 22467;
    // 缓存超时
    public static final int ERROR_CACHE_TIMEOUT = 30000;
    // 未缓存
    public static final int ERROR_CACHE_UNCACHED = 30001;

    // 错误码字段名
    public static final String ERROR_TAG = "error_code";
    // 描述信息字段名
    public static final String ERROR_DESP = "error_msg";
    // 频繁操作错误码
    public static final int ERROR_FAV_FREQUENTLY = 22011;

    // 通用收藏失败
    public static final int ERROR_FAV_FAILED = 22001;
    public static final int ERROR_FAV_USER_LIMIT = 22331;
    public static final int ERROR_FAV_REPEAT = 22322;
    
    
    // 非付费账号
    public static final int ERROR_NON_PAYMENT_ACCOUNT = 22465;
    // 权限不足
    public static final int ERROR_INSUFFICIENT_PERMISSIONS = 22466;
    // 服务器返回status 101
    public static final int ERROR_RESULT_NOT_FOUND = 101;
    /**
     * parserResponseHeader maps this status, like ERROR_NO_DATA, to NO_DATA rather than to itself.
     */
    public static final int ERROR_RESULT_NOT_FOUND_N = 1001;

    // 无数据
    public static final int ERROR_NO_DATA = 1002;

    // json数据格式错误
    public static final int ERROR_JSON = 1901;

    // 证书尚未生效
    public static final int ERROR_CERTIFICATE_NOT_YET_VALID = 40001;
    // 证书已过期
    public static final int ERROR_CERTIFICATE_EXPIRED = 40002;

    /**
     * 错误码
     **/
    protected int mErrorCode = NO_DATA;

    /**
     * 请求出错提示信息
     */
    protected String mErrorDescription;

    /**
     * 获取请求出错错误码
     * 
     * @return mErrorCode 请求出错错误码
     */
    public int getErrorCode()
    {
        return mErrorCode;
    }

    /**
     * 设置请求出错错误码
     * 
     * @param errorCode 请求出错错误码
     */
    public void setErrorCode(int errorCode)
    {
        this.mErrorCode = errorCode;
    }

    /**
     * 判断请求结果码是否为OK
     * @return boolean true 表示数据可用
     */
    public boolean isAvailable()
    {
        // Only OK (50000) counts as available; SERVER_SUCCESS or any other code does not.
        return mErrorCode == OK;
    }

    /**
     * 重置状态,由错误码重填默认值
     */
    public void resetState()
    {
        // Back to NO_DATA, the value a new object starts with, so isAvailable and isCacheable
        // return false.
        this.mErrorCode = NO_DATA;
    }

    /**
     * 获取请求结果描述
     * 
     * @return String 错误描述信息
     */
    public String getErrorDescription()
    {
        return mErrorDescription;
    }

    /**
     * 设置请求结果描述信息
     * 
     * @param errorDescription 结果描述信息
     */
    public void setErrorDescription(String errorDescription)
    {
        this.mErrorDescription = errorDescription;
    }

    /**
     * 获取原始JSON字符串
     * 
     * @return JSON数据
     */
    public String getJSON()
    {
        // Null when no text has been parsed, after the collector clears the referent, or after
        // deserialization, because the transient field is not serialized.
        return null != mJsonReference ? mJsonReference.get() : null;
    }

    // 原始JSON字符串，弱引用，随时有可能被GC不一定能get出来
    private transient WeakReference<String> mJsonReference;

    /**
     * 根据json文本创建实体
     * 
     * @param json 数据来源
     */
    public final void parse(String json)
    {
        // Empty input and malformed JSON both set ERROR_INVALID_DATA_FORMAT and return before the
        // stored text, the error fields or the subclass parse are touched.
        if ( TextUtil.isEmpty( json )  )
        {
            setErrorCode( ERROR_INVALID_DATA_FORMAT );
            return;
        }

        JSONObject jsonObject = null;
        try
        {
            jsonObject = new JSONObject( json );
        }
        catch ( JSONException e )
        {
            setErrorCode( ERROR_INVALID_DATA_FORMAT );
            return;
        }

        // 保存原始JSON
        mJsonReference = new WeakReference<String>( json );
        
        // 解析错误头
        if(jsonObject.has( "error_code" ))
        {
            // When error_code is absent, the previous code stays in place, which is NO_DATA on a
            // fresh object.
            setErrorCode( jsonObject.optInt( "error_code" ) );
        }
        if(jsonObject.has( "error_msg" ))
        {
            setErrorDescription( jsonObject.optString( "error_msg" ) );
        }
        
        // Runs after the top-level error fields are set and before the subclass parse, which can
        // still overwrite the code from a response header.
        NetRequest.normalizeErrorCode( this );
        if ( jsonObject != null )
        {
            // The subclass parse runs even when error_code was present; each subclass decides
            // through its own header check whether to stop.
            parse( jsonObject );
        }
    }

    /**
     * 根据json对象创建实体，由各实现类实现 <br/>
     * 
     * @param jsonObject 数据来源
     */
    protected abstract void parse(JSONObject jsonObject);

    /**
     * toString
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return "BaseObject [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription + "]\r\n";
    }

    /**
     * 构建BaseObject简要缓存数据 <br/>
     */
    @Override
    public String buildCacheData()
    {
        // Can be null once the weak referent is collected; isCacheable refuses caching in that
        // case.
        final String json = getJSON();
        return json;
    }

    /**
     * 由文本数据重新解析到该模型对象
     * 
     * @param data
     * @return 返回解析生成的BaseObject对象
     */
    @Override
    public BaseObject parseCacheData(String data)
    {
        // Reparses into this same instance, so any field the new text does not set keeps its old
        // value.
        parse( data );
        return this;
    }

    /**
     * 当前对象是否可以被缓存
     */
    @Override
    public boolean isCacheable()
    {
        // Requires both an OK code and a raw text that is still reachable.
        return isAvailable() && !TextUtil.isEmpty( getJSON() );
    }

    /**
     * 复制当前对象
     */
    @Override
    public BaseObject clone()
    {
        BaseObject obj = null;
        try
        {
            // Object.clone copies fields shallowly, so lists and strings are shared between the
            // copy and this object; if CloneNotSupportedException is caught, null is returned.
            obj = (BaseObject)super.clone();
        }
        catch(CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
        return obj;
    }
    
    /**
     * 解析请求返回头数据<br />
     * 如果为正确返回，返回false
     * 如果状态不是正常，则设置相关错误信息
     * @param obj
     */
    protected boolean parserResponseHeader(JSONObject obj)
    {
        boolean isError = false;
        
        try
        {
            // A missing responseHeader makes getJSONObject throw, and the empty catch then returns
            // false, so the body is parsed as if no error had occurred.
            JSONObject header = obj.getJSONObject("responseHeader");
            String status = header.optString("status");
            // An empty status maps to ERROR_STATUS_NULL, with the header's errorinfo as the
            // description.
            if(TextUtil.isEmpty(status))
            {
                this.setErrorCode(ERROR_STATUS_NULL);
                this.setErrorDescription(header.optString("errorinfo"));
                isError = true;
            }
            else if(ERROR_RESULT_NOT_FOUND == Integer.parseInt(status))
            {
                this.setErrorCode(ERROR_RESULT_NOT_FOUND);
                this.setErrorDescription(header.optString("errorinfo"));
                isError = true;
            }
            else if((ERROR_NO_DATA == Integer.parseInt(status))
                    || (ERROR_RESULT_NOT_FOUND_N == Integer.parseInt(status)))
            {
                this.setErrorCode(NO_DATA);
                this.setErrorDescription(header.optString("errorinfo"));
                isError = true;
            }
            else 
            {
                // Statuses 0 and 1 mean success. Any other status becomes ERROR_UNKNOWN_ERROR with
                // the status digits appended: status 5 gives "-908" + "5", which parses to -9085.
                if((0 != Integer.parseInt(status)) && (1 != Integer.parseInt(status)))
                {
                    StringBuilder builder = new StringBuilder();
                    builder.append(ERROR_UNKNOWN_ERROR).append(status);
                    this.setErrorCode(Integer.parseInt(builder.toString()));
                    this.setErrorDescription(header.optString("errorinfo"));
                    isError = true;
                }
            }
        }
        catch(JSONException e)
        {
        }
        
        // true tells the caller to return without reading the body.
        return isError;
    }
    
    /**
     * 解析SNS请求返回头数据<br />
     * 如果为正确返回，返回false
     * 如果状态不是正常，则设置相关错误信息
     * @param obj
     */
    protected boolean parserSNSResponseHeader(JSONObject obj)
    {
        boolean isError = false;
        
        // The mere presence of error_code marks failure, whatever its value; the code becomes
        // ERROR_SNS_UNKNOWN_ERROR and the error field becomes the description.
        if(obj.has("error_code"))
        {
           this.setErrorCode(ERROR_SNS_UNKNOWN_ERROR);
           this.setErrorDescription(obj.optString("error"));
           isError = true;
        }
        
        return isError;
    }
    
    /**
     * 从imagePathMap列表中去得所需要的图片地址<br />
     * @param obj
     * @param tag
     **/
    protected String getImagePath(JSONObject obj,String tag)
    {
        String path = null;
        // A null object or tag returns null without building an address.
        if((null == obj) || (null == tag))
        {
            return path;
        }
        
        JSONArray array = obj.optJSONArray("imagePathMap");
        if(null == array)
        {
            return path;
        }
        
        int length = array.length();
        JSONObject object = null;
        // Linear scan in which the first entry whose key equals tag wins; tag JPG-600X600-STATION
        // matches an entry with that key and takes its value.
        for(int i = 0;i < length;i++)
        {
            object = array.optJSONObject(i);
            if(tag.equals(object.optString("key")))
            {
                path = object.optString("value");
                break;
            }
        }
        
        // When no key matches, path is still null and is passed to ImageUtil.createImageUrl as is.
        return ImageUtil.createImageUrl(path);
    }
    
    protected static final String IMAGE_PATTERN = "image-pattern";
}
