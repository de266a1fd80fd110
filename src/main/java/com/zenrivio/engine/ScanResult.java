/*
 * Pairs the infections and the profiles that one scan returns. The scan overloads without
 * ScanOptions unwrap this and return only the infections.
 */
package com.zenrivio.engine;

public class ScanResult
{
    private Infection[] infections;
    private Profile[] profiles;

    public ScanResult(Infection[] infections, Profile[] profiles)
    {
        this.infections = infections;
        this.profiles = profiles;
    }

    public Infection[] getInfections()
    {
        return infections;
    }

	public Profile[] getProfiles()
    {
        return profiles;
    }
}
