/*
 * Holds the address, key, API name and API version used to reach a cloud server. The string
 * constants are the storage key names under which those same four values are kept.
 */
package com.zenrivio.batteryadvisor.clouddata;

public class ServerConfig {
    
    public static final String SERVER_ENTRY_ADDR = "addr";
    public static final String SERVER_ENTRY_KEY = "key";
    public static final String SERVER_ENTRY_API = "api";
    public static final String SERVER_ENTRY_API_VER = "api_ver";
    
    public String addr;
    public String key;
    public String apiName;
    public String apiVer;

    public ServerConfig(String addr, String key, String apiName, String apiVer){
        this.addr = addr;
        this.key = key;
        this.apiName = apiName;
        this.apiVer = apiVer;
    }
    
    /**
     * Copy constructor; a null source leaves all four fields null instead of throwing.
     */
    public ServerConfig(ServerConfig sc){
        if (sc != null){
            addr = sc.addr;
            key = sc.key;
            apiName = sc.apiName;
            apiVer = sc.apiVer;
        }
    }

}
