/*
 * Serializable keyword entry whose id is transient, so serialization keeps only the keyword text.
 */
package com.zenrivio.csf.frame;

import java.io.Serializable;

public class KeywordItem implements Serializable {
	
	private static final long serialVersionUID = 8760049305330783023L;

	public transient long mId;
	public String mKeyword;
    public final boolean isEmpty() {
        return mKeyword == null || mKeyword.length() == 0;
    }
}
