package com.zenrivio.utils.message;

import java.util.Hashtable;

public class MessageContainer {
	@SuppressWarnings("unused")
    private static final String TAG = "MessageContainer";

	private Hashtable<Integer, MessageSignature> m_hashTable = new Hashtable<Integer, MessageSignature>();

	private static final String STR_REHASH_STR = "r";

	public static class MessageSignature {
		private long m_addr;
		private long m_id;
		private long m_time;
		private int  m_hashCode;
		
		public MessageSignature(long addr, long id, long time, int totalHashCode) {
		    this.m_addr = addr;
		    this.m_id = id;
		    this.m_time = time;
		    this.m_hashCode = totalHashCode;
		}
		
		public boolean equals(MessageSignature sig) {
		    if (sig == null)
		        return false;
		    
		    if ( m_addr == sig.m_addr &&
		         m_id == sig.m_id &&
		         m_time == sig.m_time &&
		         m_hashCode == sig.m_hashCode )
		    {
		        return true;
		    }
		    
		    return false;
		}
		
		public long getAddr() {
		    return m_addr;
		}
		
		public Integer getMsgHashCode() {
	        return new Integer(m_hashCode);
	    }
		
		public void setMsgHashCode(int hashCode) {
		    this.m_hashCode = hashCode;
		}
		
        public void setMsgHashCode(Integer hashCode) {
            this.m_hashCode = hashCode;
        }
	}

	public MessageContainer() {
	    
	}
	
	/**
	 * On a collision the key is rehashed until a free slot is found. The final key is written back
	 * into the signature, so a stored signature may carry a different hash than a fresh one.
	 */
	protected void add(MessageSignature msgtSig) {
		Integer hashCode = msgtSig.getMsgHashCode();
		while (m_hashTable.containsKey(hashCode)) {
			hashCode = rehash(hashCode);
		} 
		
		msgtSig.setMsgHashCode(hashCode);
		m_hashTable.put(hashCode, msgtSig);
	}

	/**
	 * Walks the same rehash chain as add and stops at an empty slot or an equal signature.
	 */
	protected boolean exists(MessageSignature msgtSig) {
	    boolean bRet = false;

	    MessageSignature findSig = null;
	    Integer hashCode = msgtSig.getMsgHashCode();
	    findSig = m_hashTable.get(hashCode);
	    
	    while (findSig != null && !new MessageSignature(msgtSig.m_addr, msgtSig.m_id, msgtSig.m_time, hashCode).equals(findSig)) {
	        hashCode = rehash(hashCode);
	        findSig = m_hashTable.get(hashCode);
	    }
	    
	    bRet = (findSig != null);
	    
	    return bRet;
	}

	@Override
	public void finalize() {
		if (m_hashTable != null) {
			m_hashTable.clear();
		}

		try {
			super.finalize();
		} catch (Throwable e) {
		}
	}

	/**
	 * The same input always gives the same output, so add and exists probe identical chains. For
	 * example, 42 becomes "r42".hashCode(), which is 111216.
	 */
	protected Integer rehash(Integer oldHashCode) {
		String str = STR_REHASH_STR + oldHashCode.toString();
		return new Integer(str.hashCode());
	}

}
