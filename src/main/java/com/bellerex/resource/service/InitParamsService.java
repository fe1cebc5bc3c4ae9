/*
 * Builds the lookup data used to authorize requests for one service. At startup it assembles
 * permit-all and ignore lists of method-prefixed path patterns. It also loads the service's
 * resource definitions from Redis into an in-memory map. Map keys have the form "[METHOD]" +
 * context path + URL, so matchResource can build the same form from a request and look it up
 * exactly, then by Ant pattern. Owner lists, exclusions, blacklist entries and plain values are
 * read from Redis on every call. init must run before matchResource, because resourceMap is only
 * created there.
 */
package com.bellerex.resource.service;

import cn.hutool.core.convert.Convert;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bellerex.core.logger.LoggerBox;
import com.bellerex.util.lang.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import license.LicenseManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@Service("InitParamsService")
public class InitParamsService {
    @Value("${configitem.customSecurity.staticPathPrefix:}")
    private String staticPathPrefix;
    /**
     * Comma-separated entries are appended to ignoreUrls exactly as written, without a method
     * prefix or the context path.
     */
    @Value("${configitem.customSecurity.pathPrefix:}")
    private String pathPrefix;

    //服务请求可放行地址列表
    protected List<String> ignoreUrls;

    //服务请求可放行地址列表
    protected List<String> permitAll;

    @Resource(name="redisTemplate")
    private RedisTemplate<String, Object> redisTemplate;

    @Autowired
    private  Environment environment;
    //服务名称
    protected String applicationName;
    //项目contextPath
    protected String contextPath;
    /**
     * Keys are "[TYPE]" + contextPath + url, and entries keep Redis order. That order decides
     * which pattern wins in matchResource's findFirst.
     */
    protected Map<String, JSONObject> resourceMap;// 资源列表

    /**
     * These prefixes match the "[METHOD]" form that matchResource builds from the upper-cased
     * request method.
     */
    private static final String GET_PREFIX = "[GET]";

    private static final String POST_PREFIX = "[POST]";

    private static final String DELETE_PREFIX = "[DELETE]";

    private static final String PUT_PREFIX = "[PUT]";


    /**
     * 可放行白名单
     * @return
     */
    public List<String> getIgnoreUrls(){
        return ignoreUrls;
    }

    @PostConstruct
    public void init(){
        // Startup stops the process with exit status 0 unless the license check returns exactly 0;
        // a null result also exits.
        Integer licenseCheckResult = new LicenseManager().checkLicense();
        if (licenseCheckResult == null || licenseCheckResult != 0) {
            System.exit(0);
        }
        applicationName = environment.getProperty("spring.application.name", "");
        contextPath = environment.getProperty("server.servlet.context-path", "").trim();
        // "/" is treated like an empty path so keys never start with a double slash such as
        // "[GET]//rest/...".
        if ("/".equals(contextPath) || !StringUtils.hasLength(contextPath)) {
            contextPath = "";
        }
        // A fresh list replaces a missing or empty property so the default entries added below
        // always have a list to go into.
        ignoreUrls = environment.getProperty("configitem.customSecurity.ignoreUrls", List.class);
        if (CollectionUtils.isEmpty(ignoreUrls)) {
            ignoreUrls = new ArrayList<>();
        }
        permitAll = environment.getProperty("configitem.customSecurity.permitAll", List.class);
        if (CollectionUtils.isEmpty(permitAll)) {
            permitAll = new ArrayList<>();
        }
        // These captcha and CSRF endpoints are always added, prefixed with the context path.
        permitAll.add(GET_PREFIX + contextPath + "/rest/system/common/csrf");
        permitAll.add(GET_PREFIX + contextPath + "/rest/system/common/createValidCode");
        permitAll.add(GET_PREFIX + contextPath + "/rest/system/common/checkValidCode");
        permitAll.add(GET_PREFIX + contextPath + "/rest/system/slider/createValidCode");
        permitAll.add(POST_PREFIX + contextPath + "/rest/system/slider/checkCaptcha");
        permitAll.add(GET_PREFIX + contextPath + "/rest/system/slider/csrf");
        if (StringUtil.isNotEmpty(staticPathPrefix)) {
            String[] staticPathPrefixArr = staticPathPrefix.split(",");
            for (int i = 0; i < staticPathPrefixArr.length; i++) {
                permitAll.add(staticPathPrefixArr[i].endsWith("/") ? staticPathPrefixArr[i] + "*.*" : staticPathPrefixArr[i] + "/*.*");
            }
        }

        resourceMap = new LinkedHashMap<>();
        ignoreUrls.add(POST_PREFIX + contextPath + "/rest/system/menu/permission/permissionTree");
        ignoreUrls.add(PUT_PREFIX + contextPath + "/rest/system/staff/putPwd");
        ignoreUrls.add(POST_PREFIX + contextPath + "/rest/system/common/onlyValidate");
        ignoreUrls.add(GET_PREFIX + contextPath + "/rest/system/common/adminValidate");
        //字典项获取
        ignoreUrls.add(GET_PREFIX + contextPath + "/rest/common/getDictItems");
        // 汉语转拼音字典项获取
        ignoreUrls.add(GET_PREFIX + contextPath + "/rest/common/getPinYin");
        // The {name} segments are path variables in Ant pattern syntax, each standing for one path
        // segment.
        ignoreUrls.add(GET_PREFIX + contextPath + "/rest/ct/dynamicpage/{listConfigInfoId}/listConfigInfo");
        ignoreUrls.add(GET_PREFIX + contextPath + "/rest/ct/dynamicpage/{listConfigInfoId}/{id}");
        ignoreUrls.add(POST_PREFIX + contextPath + "/rest/ct/dynamicpage/{listConfigInfoId}");
        ignoreUrls.add(PUT_PREFIX + contextPath + "/rest/ct/dynamicpage/{listConfigInfoId}/{id}");
        ignoreUrls.add(DELETE_PREFIX + contextPath + "/rest/ct/dynamicpage/{listConfigInfoId}");
        ignoreUrls.add(POST_PREFIX + contextPath + "/rest/ct/dynamicpage/{listConfigInfoId}/export_excel");
        ignoreUrls.add(GET_PREFIX + contextPath + "/rest/ct/dynamicpage/{listConfigInfoId}/getDataModel");


        // 获取指定可忽略的url,逗号进行分割
        if (StringUtil.isNotEmpty(pathPrefix)) {
            String[] pathPrefixArr = pathPrefix.split(",");
            for (int i = 0; i < pathPrefixArr.length; i++) {
                ignoreUrls.add(pathPrefixArr[i]);
            }
        }

        LoggerBox.DEBUG_LOGGER.info("服务名称【appname】:" + applicationName);
        // The value stored under the application name is cast to JSONArray; a missing key gives an
        // empty list and so an empty resourceMap.
        List<Object> resourceList = (JSONArray) redisTemplate.opsForValue().get(applicationName);
        if (resourceList == null) {
            resourceList = new ArrayList<>();
        }
        for (Object json:resourceList){
            JSONObject resource = JSON.parseObject(json.toString());
            // Each entry must have "type" and "url", otherwise a NullPointerException is thrown.
            // For example, type "GET", url "/rest/a" and contextPath "/app" give
            // "[GET]/app/rest/a", which also replaces the entry's url. A later duplicate key
            // replaces the earlier entry.
            String resourceKey = "[" + resource.get("type").toString() + "]" + contextPath + resource.get("url").toString();
            resource.put("url",resourceKey);
            resourceMap.put(resourceKey,resource);
        }
    }

    /**
     * Tries the key with the application name inserted after the method prefix first, then the key
     * as given. With applicationName "svc", "[GET]/rest/a" first tries "[GET]/svc/rest/a". Without
     * a "]", the prefix is "" and "/svc" is put in front of the whole key.
     */
    public JSONArray getResourceOwners(String resourceKey){
        String resourceKeySrc = resourceKey;
        String resourceKeyPrefix = resourceKey.substring(0, resourceKey.indexOf("]")+1);
        if (StringUtil.isNotEmpty(applicationName)){
            resourceKey = resourceKeyPrefix + "/" + applicationName + resourceKey.substring(resourceKey.indexOf("]")+1);
        }
        JSONArray resourceOwners = (JSONArray)redisTemplate.opsForHash().get("AUTH:RESOURCE_OWNERS_MAP", resourceKey);
        // The fallback runs when the first lookup is null or empty; the returned value can still
        // be null.
        if (CollectionUtils.isEmpty(resourceOwners)){
            resourceOwners = (JSONArray)redisTemplate.opsForHash().get("AUTH:RESOURCE_OWNERS_MAP", resourceKeySrc);
        }
        return resourceOwners;
    }

    /**
     * Reads the exclusion hash with the exact key only, with no application-name variant.
     */
    public Object getResourceExclude(String resourceKey){
        return redisTemplate.opsForHash().get("AUTH:RESOURCE_EXCLUDE_MAP", resourceKey);
    }



    /**参数缓存MAP**/
    protected Map<String, Object> paramsCache = new HashMap<>();
    /**参数MAP**/
    protected Map<String, Object> paramsMap = new HashMap<>();
    /**配置参数MAP**/
    protected Map<String, Object> settingsMap = new HashMap<>();
    /**其他参数MAP,可自定义**/
    protected Map<String, Object> extraParams = new HashMap<>();

    public Object getBlacklist(String type,String content){
        return redisTemplate.opsForValue().get("AUTH:BLACKLIST:" + type+content);
    }

    /**
     * 通用获取参数值
     * @param key
     * @return
     */
    public String getValue(String key) {
        // A null key becomes the string "null". A stored value that is not a String causes a
        // ClassCastException.
        return (String)redisTemplate.opsForValue().get(key + "");
    }


    /**
     * Returns null only when the request has no method. It tries an exact key match first, then
     * the first resourceMap key that matches as an Ant pattern, and finally a new object holding
     * just url and type. getRequestURI includes the context path, so it lines up with keys built
     * using contextPath.
     */
    public JSONObject matchResource(HttpServletRequest request) {
        JSONObject resourceObj = null;
        if (!StringUtils.hasLength(request.getMethod())) {
            return null;
        }
        String resourceKey = "[" + request.getMethod().toUpperCase() + "]" + request.getRequestURI();
        LoggerBox.DEBUG_LOGGER.info("当前访问路径:" + resourceKey);
        resourceObj = resourceMap.get(resourceKey);
        AntPathMatcher pathMatcher = new AntPathMatcher();
        if (ObjectUtils.isEmpty(resourceObj)) {
            // Keys are copied to a list and scanned in insertion order; each stored key is used as
            // the pattern and the request key as the path.
            Optional<String> first = Convert.toList(String.class, resourceMap.keySet()).stream().filter(key -> pathMatcher.match(key, resourceKey)).findFirst();
            if (first.isPresent()) {
                resourceObj = resourceMap.get(first.get());
            } else {
                // Unregistered paths still get a non-null object carrying only the request's url
                // and method.
                resourceObj = new JSONObject();
                resourceObj.put("url",resourceKey);
                resourceObj.put("type",request.getMethod().toUpperCase());
            }
        }
        return resourceObj;
    }

}
