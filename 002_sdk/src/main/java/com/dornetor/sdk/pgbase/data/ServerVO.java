package com.dornetor.sdk.pgbase.data;

/**
 * A game server as the login page's server list picks it.
 */
public class ServerVO {

    /**內部伺服器代碼*/
    private String code;
    /**遊戲伺服器代碼*/
    private String code2;
    /**伺服器名稱*/
    private String name;

    /**
     * The fields start null and nothing here defaults them, unlike the result objects, whose
     * strings start as "".
     */
    public String getCode() {
        return this.code;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public String getCode2() {
        return this.code2;
    }

    public void setCode2(final String code2) {
        this.code2 = code2;
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }
}
