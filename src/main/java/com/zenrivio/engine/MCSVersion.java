/*
 * Holds the eleven device and component version strings that getVersion returns. Every field is
 * set once in the constructor and is only read afterward, with no null checks.
 */
package com.zenrivio.engine;

public class MCSVersion
{
	private String maker;
    private String model;
    private String submodel;
    private String softver;
    private String ldrver;
    private String mcsver;
    private String engver;
    private String xlmver;
    private String sdbver;
	private String asdver;
	private String hdbver;

    /**
     * All eleven parameters are Strings, so passing two of them in swapped order still compiles
     * and silently mislabels the values. Callers must keep the exact order from maker through
     * hdbver.
     */
    public MCSVersion(String maker, String model, String submodel, String softver, String ldrver, String mcsver, String engver, String xlmver, String sdbver, String asdver, String hdbver)
    {
		this.maker = maker;
        this.model = model;
        this.submodel = submodel;
        this.softver = softver;
        this.ldrver = ldrver;
        this.mcsver = mcsver;
        this.engver = engver;
        this.xlmver = xlmver;
        this.sdbver = sdbver;
		this.asdver = asdver;
		this.hdbver = hdbver;
    }

	/**
	 * The getters are sorted by name rather than by constructor order; asdver, for example, is the
	 * tenth constructor argument.
	 */
	public String getASDVer()
	{
		return asdver;
	}

    public String getEngVer()
    {
        return engver;
    }

    public String getHDBVer()
    {
        return hdbver;
    }

    public String getLdrVer()
    {
        return ldrver;
    }

    public String getMCSVer()
    {
        return mcsver;
    }

    public String getMaker()
    {
        return maker;
    }

    public String getModel()
    {
        return model;
    }

    public String getSDBVer()
    {
		return sdbver;
    }

    public String getSoftVer()
    {
        return softver;
    }

    public String getSubModel()
    {
        return submodel;
    }

    public String getXLMVer()
    {
        return xlmver;
    }
}
