/*
 * Environment-setting atom with the fixed name 1001, the same number as JPRM_SETENV, plus a string
 * key.
 */
package com.zenrivio.engine;

public class ConfigEnvAtom extends ConfigAtom
{
    private String key;

    public ConfigEnvAtom(String key, String value)
    {
		super(1001, (Object)value);
        this.key = key;
    }

    public String getKey()
    {
        return key;
    }

    /**
     * This cast cannot fail, because the constructor only accepts a String and the base class has
     * no setter.
     */
    public String getValue()
    {
        return (String) super.getValue();
    }
}
