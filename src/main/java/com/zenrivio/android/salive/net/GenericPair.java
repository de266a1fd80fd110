/*
 * Holds two values of independent types that can be changed after construction. Two pairs are
 * equal when both positions match by equals, with nulls matching nulls.
 */
package com.zenrivio.android.salive.net;

public class GenericPair<V_1, V_2>
{
    private V_1 val1;
    private V_2 val2;

    public GenericPair() {}

    public GenericPair(V_1 pVal1, V_2 pVal2)
    {
        val1 = pVal1;
        val2 = pVal2;
    }

    @Override
    public boolean equals(Object o)
    {
        boolean isEqual = false;
        if(o instanceof GenericPair)
        {
            // The cast is unchecked, so a pair with other type arguments is still compared value
            // by value through equals.
            GenericPair<V_1, V_2> pair = (GenericPair<V_1, V_2>)o;

            // Equal when all four values are null, or when each of this pair's values is null on
            // both sides or equal to the other's.
            boolean isOneNull = val1 == null && pair.getVal1() == null && val2 == null && pair.getVal2() == null;
            boolean isEquals = (val1 == null ? pair.getVal1() == null : val1.equals(pair.getVal1()))
                    && (val2 == null ? pair.getVal2() == null : val2.equals(pair.getVal2()));

            if(isOneNull || isEquals)
            {
                isEqual = true;
            }
        }

        return isEqual;
    }

    public V_1 getVal1()
    {
        return val1;
    }

    public V_2 getVal2()
    {
        return val2;
    }

    @Override
    public int hashCode()
    {
        int val1Hash = val1 == null ? 0 : val1.hashCode();
        int val2Hash = val2 == null ? 0 : val2.hashCode();

        // Equal pairs always give equal sums; swapped pairs such as ("a","b") and ("b","a") also
        // hash alike but are not equal.
        return val1Hash + val2Hash;
    }

    /**
     * Sets the same field as setVal1, as setV_2 does for setVal2.
     */
    public void setV_1(V_1 val1)
    {
        this.val1 = val1;
    }

    public void setV_2(V_2 val2)
    {
        this.val2 = val2;
    }

    public void setVal1(V_1 val1)
    {
        this.val1 = val1;
    }
    public void setVal2(V_2 val2)
    {
        this.val2 = val2;
    }

    @Override
    public String toString()
    {
        return String.valueOf(val1) + ": " + String.valueOf(val2);
    }

}
